package com.em.mobile.call;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmCallFragment;
import com.em.mobile.packet.EmAudioSession;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EM2PhoneSubject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Call jobs: the call tab of the main screen and its dial pad. */
public abstract class CallJobBase extends JobTestBase {

	protected EmMainActivity main;

	/** Logs in and opens the call tab, as the user taps it. */
	protected View openCallTab(String user, String password) {
		shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
		main = loginAs(user, password);
		return showCallTab();
	}

	/** Opens the call tab of the main screen the user is on. */
	protected View showCallTab() {
		main.findViewById(R.id.main_tab_call).performClick();
		host.runUntil(10000, () -> EmCallFragment.instance != null && EmCallFragment.instance.getmMainView() != null);
		assertNotNull("call tab", EmCallFragment.instance);
		return EmCallFragment.instance.getmMainView();
	}

	/** Taps the entry of the dialog on screen that shows this text. */
	protected static void tapInDialog(String label) {
		View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		assertNotNull(label, v);
		v.performClick();
	}

	protected static View find(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Types a number on the dial pad's keys. */
	protected void dial(View tab, String number) {
		int[] keys = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
				R.id.btn8, R.id.btn9 };
		for (char c : number.toCharArray()) {
			tab.findViewById(keys[c - '0']).performClick();
		}
		host.run(300); // the user looks at the number (the contact search of the typed digits ends)
	}

	/** The 95040 SIP account the service holds, null until fetched. */
	protected static String authid() {
		try {
			return EmNetManager.getInstance().getAuthid();
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The call-back service's request (server stand-in) that the user register with the SIP server. */
	protected int askSipRegistration(String login) throws Exception {
		URL url = new URL("http://127.0.0.1:" + server.httpPort() + "/sip/registration?user=" + login);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}

	/** The app's receiver of the SIP library's events, null while no SIP login has started. */
	protected static EM2PhoneSubject sipSubject() {
		return ReflectionHelpers.getStaticField(EM2PhoneSubject.class, "subject");
	}

	/** An incoming SIP call, delivered as the library does: on a thread of its own. */
	protected static void ringFromLibrary(EM2PhoneSubject subject, String from) throws InterruptedException {
		Thread t = new Thread(() -> subject.OnCall(from));
		t.start();
		t.join();
	}

	/** The offer of another app's free call: PCMA and PCMU, as its media library writes it. */
	protected static final String OFFER = "v=0\r\no=- 1 1 IN IP4 10.0.0.2\r\ns=pjmedia\r\nc=IN IP4 10.0.0.2\r\nt=0 0\r\n"
			+ "m=audio 4002 RTP/AVP 8 0\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:0 PCMU/8000\r\na=sendrecv\r\n";

	/**
	 * Another user's app starting a free call to me: a Jingle session-initiate through the server,
	 * with its full JID as the app's roster names it. Returns the session id.
	 */
	protected String callFrom(XMPPConnection peer, String peerLogin, String me) {
		String bare = EmMainActivity.mapRoster.keySet().stream().filter(k -> k.startsWith(peerLogin.replace('@', '#') + "@"))
				.findFirst().get();
		EmAudioSession offer = new EmAudioSession(peer, "session-initiate", me);
		offer.sid = "sid-" + System.nanoTime();
		offer.initiator = bare + "/peer";
		offer.sdp = OFFER;
		peer.sendPacket(offer);
		return offer.sid;
	}

	/** What a peer client receives, as XML. */
	protected static List<String> received(XMPPConnection peer) {
		List<String> got = new CopyOnWriteArrayList<String>();
		peer.addPacketListener(p -> got.add(p.toXML()), p -> true);
		return got;
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
