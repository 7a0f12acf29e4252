package com.em.mobile.contact;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.widget.EmBreadView;

import java.util.List;

import org.junit.Test;

/** Pull the department list to refresh it from the server, from inside a department. */
public class RefreshTest extends ContactJobBase {

	@Test
	public void pullToRefreshShowsTheServersDirectory() {
		EmContactActivity c = contactsAs("alice@corp.example", "alice123");
		ListView all = (ListView) c.findViewById(R.id.listall);
		host.runUntil(10000, () -> rowWith(rows(all), "Sales") >= 0);
		String pullTip = rows(all).get(0);
		int engineering = rowWith(rows(all), "Engineering");
		all.performItemClick(null, engineering, engineering);
		host.runUntil(10000, () -> rowWith(rows(all), "Bob Wang") >= 0);
		// the directory changes on the server: Bob is renamed, Frank moves from Sales to Engineering
		server.store().user("bob@corp.example").name = "Robert Wang";
		server.store().user("frank@corp.example").dept = "Engineering";

		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 40, 1000 };
		all.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int y : ys) {
			all.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		all.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, ys[2], 0));
		assertTrue(rows(all).get(0), !rows(all).get(0).equals(pullTip));

		host.runUntil(10000, () -> rows(all).get(0).equals(pullTip));
		List<String> r = rows(all);
		// the page starts again from the top of the new tree
		assertTrue(r.toString(), r.get(0).equals(pullTip) && rowWith(r, "Sales|(1)") >= 0 && rowWith(r, "Engineering|(4)") >= 0);
		assertTrue(EmBreadView.namelist.isEmpty());
		int eng = rowWith(r, "Engineering");
		all.performItemClick(null, eng, eng);
		host.runUntil(10000, () -> rowWith(rows(all), "Robert Wang") >= 0);
		r = rows(all);
		assertTrue(r.toString(), rowWith(r, "Robert Wang") >= 0 && rowWith(r, "Frank Sun") >= 0 && rowWith(r, "Bob Wang") < 0);
	}
}
