/*
 * Checks, without starting the app, how conference request bodies are built from attendee lists
 * and how MIS answers are parsed into beans. One helper builds attendees that carry only a phone
 * number, in the given order. The tests then compare exact strings or read back bean fields.
 */
package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.ConferenceUtils;
import com.em.mobile.comference.bean.MsgConference;
import com.em.mobile.comference.bean.Result;
import com.em.mobile.comference.bean.VerifyConference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the phone conference rests on: what the launch and call-out requests carry, and how
 * the MIS answers (authentication, results, the polled conference state) are read. No app start.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceRulesTest {

	/**
	 * Only the phone number is set on each person, and list order follows the arguments, which
	 * fixes who counts as first.
	 */
	private static List<ConferencePerson> people(String... numbers) {
		List<ConferencePerson> l = new ArrayList<>();
		for (String n : numbers) {
			ConferencePerson p = new ConferencePerson();
			p.setPhoneNumber(n);
			l.add(p);
		}
		return l;
	}

	@Test
	public void launchNamesTheFirstAsHostAndCallsEveryoneCallOutCallsEachAsGuest() {
		// With one person, that number is both the host and the sole contact.
		assertEquals("{hostPhone:\"13800000001\",contacts:[\"13800000001\"]}",
				ConferenceUtils.produceContent4Conference(people("13800000001")));
		// The first number becomes hostPhone and is also repeated in contacts. The keys are
		// unquoted, unlike the out-call body.
		assertEquals("{hostPhone:\"13800000001\",contacts:[\"13800000001\",\"13800000002\",\"13800000003\"]}",
				ConferenceUtils.produceContent4Conference(people("13800000001", "13800000002", "13800000003")));
		// The out-call body has no hostPhone, and every listed number is sent with host "0" with
		// quoted keys.
		assertEquals("{\"partition\":[{\"phoneNo\":\"13800000002\",\"host\":\"0\"},{\"phoneNo\":\"13800000003\",\"host\":\"0\"}]}",
				ConferenceUtils.produceContent4ConferenceOutCall(people("13800000002", "13800000003")));
	}

	@Test
	public void pollAnswerGivesStateAndAttendeesEndedAnswerGivesNoConference() {
		// The second member carries an extra nested field, which the parser must skip without
		// failing.
		MsgConference m = MsgConference.parseFromJson("{\"result\":\"0\",\"lastActive\":\"7\",\"update\":\"1\",\"conference\":{\"status\":\"1\","
				+ "\"hostNum\":\"13800000001\",\"mute\":\"0\",\"record\":\"0\",\"lock\":\"0\",\"partition\":[{\"phoneNo\":\"13800000001\",\"call\":\"1\","
				+ "\"partyId\":\"1\",\"mute\":\"0\"},{\"phoneNo\":\"13800000002\",\"call\":\"0\",\"partyId\":\"2\",\"mute\":\"1\",\"extra\":{\"x\":1}}]}}");
		assertEquals("7", m.getLastActive());
		assertEquals("1", m.getUpdate());
		assertEquals("1", m.getConference().getStatus());
		assertEquals("13800000001", m.getConference().getHostNum());
		assertEquals(2, m.getConference().getMemebers().size());
		MsgConference.Conference.ConferenceMember bob = m.getConference().getMemebers().get(1);
		assertEquals("13800000002", bob.getPhoneNo());
		assertEquals("0", bob.getCall());
		assertEquals("1", bob.getMute());

		// A conference value of "-1" gives no conference object, and the raw text stays readable
		// through getConferenceMsg.
		MsgConference ended = MsgConference.parseFromJson("{\"result\":\"0\",\"conference\":\"-1\"}");
		assertNull(ended.getConference());
		assertEquals("-1", ended.getConferenceMsg());
		// An error result with no conference field still parses, keeping the result code.
		MsgConference gone = MsgConference.parseFromJson("{\"result\":\"-1010\"}");
		assertNull(gone.getConference());
		assertEquals("-1010", gone.getResult());
	}

	@Test
	public void authenticationNeedsASessionIdAndAMissingAnswerIsAFailure() {
		assertEquals("abc", VerifyConference.parseJson2Bean("{\"msgId\":\"1116\",\"result\":\"0\",\"sessionId\":\"abc\"}").getSessionId());
		// A non-zero result, or no answer at all, yields null in place of a bean without a session
		// id.
		assertNull(VerifyConference.parseJson2Bean("{\"msgId\":\"1116\",\"result\":\"1\"}"));
		assertNull(VerifyConference.parseJson2Bean(null));

		// Null and empty answers both read as result "1", the failure value.
		assertEquals("1", Result.parseFromJson(null).getResult());
		assertEquals("1", Result.parseFromJson("").getResult());
		// Unknown fields such as other are ignored while msgId and result are read.
		Result r = Result.parseFromJson("{\"msgId\":\"1101\",\"result\":\"2\",\"other\":[1,2]}");
		assertEquals("1101", r.getMsgId());
		assertEquals("2", r.getResult());
	}
}
