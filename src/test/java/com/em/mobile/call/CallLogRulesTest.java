/*
 * Plain Robolectric tests, without the login harness, of two static call-log helpers: the
 * CallCompare ordering and EmCallAdapter.getDescribe. Both read the static maps and list on
 * EmMainActivity, which the tests fill by hand. clear() empties them after every test so no state
 * leaks into later tests in the same JVM.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertEquals;

import com.em.mobile.EmMainActivity;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.util.EmCallAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the call log: the order of its rows and the names a conference row shows. */
@RunWith(RobolectricTestRunner.class)
public class CallLogRulesTest {

	@After
	public void clear() {
		EmMainActivity.mapRoster.clear();
		EmMainActivity.mapMobileNumber.clear();
		EmMainActivity.mapMobileContact.clear();
		EmMainActivity.itemsunion.clear();
	}

	/**
	 * Builds a minimal row holding only the date, which is all the comparator reads; the date may
	 * be a Long, a Date or null.
	 */
	static HashMap<String, Object> at(Object date) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("date", date);
		return m;
	}

	@Test
	public void newestCallFirstWhetherStoredOrJustEnded() {
		HashMap<String, Object> stored = at(1000L);
		HashMap<String, Object> newer = at(5000L);
		// A just-ended call carries a Date rather than a long, yet it must sort between the stored
		// 5000 and 1000 rows by its millisecond value.
		HashMap<String, Object> ended = at(new Date(3000));
		HashMap<String, Object> undated = at(null);
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(Arrays.asList(undated, stored, ended, newer));
		Collections.sort(rows, new EmMainActivity.CallCompare());
		// Descending by time, 5000, 3000, 1000, with the undated row last even though it was given
		// first.
		assertEquals(Arrays.asList(newer, ended, stored, undated), rows);
	}

	@Test
	public void conferenceRowNamesItsNumbers() {
		EmMainActivity.mapMobileNumber.put("13800000002", "bob#corp.example@chat.example");
		EmMainActivity.mapRoster.put("bob#corp.example@chat.example",
				new PersonInfo("bob#corp.example@chat.example", "Bob Wang", "13800000002", "", "", null));
		EmMainActivity.mapMobileContact.put("13900000001", "7");
		HashMap<String, Object> contact = new HashMap<String, Object>();
		contact.put("phone", "13900000001");
		contact.put("name", "Mum");
		EmMainActivity.itemsunion.add(contact);
		// Each number resolves differently. Bob's goes through mapMobileNumber to his roster name.
		// The phone-contact number goes through mapMobileContact and itemsunion to "Mum". The
		// unknown landline stays as typed. The empty string that split with -1 keeps after the
		// trailing comma comes out as "null".
		assertEquals("Bob Wang,Mum,01061000008,null", EmCallAdapter.getDescribe("13800000002,13900000001,01061000008,".split(",", -1)));
		String[] many = new String[13];
		for (int i = 0; i < many.length; i++) {
			many[i] = String.valueOf(i);
		}
		// Thirteen numbers give only the first eleven, 0 through 10.
		assertEquals("0,1,2,3,4,5,6,7,8,9,10", EmCallAdapter.getDescribe(many));
	}
}
