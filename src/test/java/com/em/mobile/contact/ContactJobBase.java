package com.em.mobile.contact;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.main.EmMineActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Helpers of the contact and presence job tests: the contacts tab and what its lists show. */
public abstract class ContactJobBase extends JobTestBase {

	/** Logs in and opens the contacts tab, as a user taps it. */
	protected EmContactActivity contactsAs(String user, String password) {
		EmMainActivity main = loginAs(user, password);
		host.runUntil(10000, () -> EmMainActivity.mapRoster.size() >= 3);
		main.findViewById(R.id.main_tab_contact).performClick();
		host.runUntil(10000, () -> EmContactActivity.instance != null);
		assertNotNull("contacts tab", EmContactActivity.instance);
		return EmContactActivity.instance;
	}

	/** The device is on Wi-Fi (the contact refresh policy's default fetches cards only there). */
	protected void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Opens the "Me" tab, as a user taps it. */
	protected EmMineActivity mineAs(String user, String password) {
		EmMainActivity main = loginAs(user, password);
		main.findViewById(R.id.main_tab_mine).performClick();
		host.runUntil(10000, () -> EmMineActivity.instance != null);
		assertNotNull("me tab", EmMineActivity.instance);
		return EmMineActivity.instance;
	}

	/** Presences a peer receives from the given user (bare local part before '@'), in order. */
	protected static List<Presence> presencesFrom(XMPPConnection peer, String local) {
		List<Presence> got = new CopyOnWriteArrayList<Presence>();
		peer.addPacketListener(p -> {
			if (p instanceof Presence && p.getFrom() != null && p.getFrom().startsWith(local + "@")) {
				got.add((Presence) p);
			}
		}, null);
		return got;
	}

	/** Clicks the view of a dialog (or any view tree) that shows exactly this text. */
	protected static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (clickText(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The texts a row of the list shows, row by row, drawn by the list's own adapter. */
	protected static List<String> rows(AdapterView<?> list) {
		Adapter a = list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			out.add(texts(a.getView(i, null, (ViewGroup) list)));
		}
		return out;
	}

	/** The visible texts of a view and its children, joined by '|'. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Index of the first row whose text contains the given text, or -1. */
	protected static int rowWith(List<String> rows, String text) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		return -1;
	}
}
