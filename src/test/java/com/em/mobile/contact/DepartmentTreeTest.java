package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.widget.EmBreadView;
import com.em.stub.server.Store;

import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Browse the department tree (enter a department, expand a leaf, open a person's card, go back by the breadcrumb). */
public class DepartmentTreeTest extends ContactJobBase {

	@Test
	public void enterExpandAndOpenACard() {
		// a company of more colleagues than the first eleven roster items
		for (int i = 1; i <= 7; i++) {
			Store.User u = new Store.User();
			u.login = "sales" + i + "@corp.example";
			u.local = "sales" + i + "#corp.example";
			u.name = "Sales Rep " + i;
			u.dept = "Sales";
			u.mobile = "1380000010" + i;
			u.telephone = "";
			u.title = "";
			server.store().users.put(u.local, u);
		}
		// and a path below Sales too long for the breadcrumb strip
		String[] names = { "Northern Region Key Accounts", "Enterprise Customer Services", "Retail" };
		String path = "Sales";
		for (String name : names) {
			Store.Dept d = new Store.Dept();
			d.parent = path;
			d.path = path = path + "/" + name;
			d.name = name;
			d.order = 1;
			server.store().depts.add(d);
		}
		Store.User u = new Store.User();
		u.login = "gus@corp.example";
		u.local = "gus#corp.example";
		u.name = "Gus Ma";
		u.dept = path;
		u.mobile = "13800000109";
		u.telephone = "";
		u.title = "";
		server.store().users.put(u.local, u);
		EmContactActivity c = contactsAs("alice@corp.example", "alice123");
		ListView all = (ListView) c.findViewById(R.id.listall);
		host.runUntil(10000, () -> rowWith(rows(all), "Engineering") >= 0);
		List<String> r = rows(all);
		int eng = rowWith(r, "Engineering");
		all.performItemClick(null, eng, eng);
		host.runUntil(10000, () -> rowWith(rows(all), "Bob Wang") >= 0);
		r = rows(all);
		int mobile = rowWith(r, "Mobile");
		assertTrue(r.toString(), mobile > 0 && rowWith(r, "Alice Liu") < 0 && rowWith(r, "Carol Zhang") < 0);
		assertEquals("Engineering", EmBreadView.namelist.get(EmBreadView.namelist.size() - 1).getName());
		all.performItemClick(null, mobile, mobile);
		host.runUntil(10000, () -> rowWith(rows(all), "Carol Zhang") >= 0);
		r = rows(all);
		assertTrue(r.toString(), rowWith(r, "Erin Zhao") > mobile && rowWith(r, "Carol Zhang") > mobile);
		// a second tap folds the leaf department again, a third unfolds it
		all.performItemClick(null, mobile, mobile);
		assertTrue(rows(all).toString(), rowWith(rows(all), "Carol Zhang") < 0 && rowWith(rows(all), "Bob Wang") > 0);
		all.performItemClick(null, mobile, mobile);
		int carol = rowWith(rows(all), "Carol Zhang");
		all.performItemClick(null, carol, carol);
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null);
		EmVCardActivity card = host.top(EmVCardActivity.class);
		assertNotNull("card", card);
		assertTrue(card.getIntent().getStringExtra("jid").startsWith("carol#corp.example@"));

		// back from the card, then BACK climbs the breadcrumb to the top level
		card.findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) == null);
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.runUntil(10000, () -> rowWith(rows(all), "Sales") >= 0);
		assertTrue(rows(all).toString(), EmBreadView.namelist.isEmpty() && rowWith(rows(all), "Bob Wang") < 0);
		int sales = rowWith(rows(all), "Sales");
		all.performItemClick(null, sales, sales);
		host.runUntil(10000, () -> rowWith(rows(all), "Sales Rep 7") >= 0);
		r = rows(all);
		assertTrue(r.toString(), rowWith(r, "Alice Liu") >= 0 && rowWith(r, "Frank Sun") >= 0 && rowWith(r, "Sales Rep 7") >= 0);

		// two levels further the breadcrumb strip overflows
		for (String d : new String[] { names[0], names[1] }) {
			host.runUntil(10000, () -> rowWith(rows(all), d) >= 0);
			int i = rowWith(rows(all), d);
			all.performItemClick(null, i, i);
		}
		host.runUntil(10000, () -> rowWith(rows(all), "Retail") >= 0);
		EmBreadView bread = (EmBreadView) all.findViewById(R.id.memberbgImage);
		draw(bread);
		Rect northern = label(names[0]), last = label(names[1]);
		// press the last label and let go below it, then drag the strip 40 px to the right
		long t = SystemClock.uptimeMillis();
		touch(bread, t, t, MotionEvent.ACTION_DOWN, last.centerX(), 20);
		touch(bread, t, t + 100, MotionEvent.ACTION_UP, last.centerX(), bread.getHeight() + 5);
		draw(bread);
		int gap = (northern.right + last.left) / 2;
		touch(bread, t + 200, t + 200, MotionEvent.ACTION_DOWN, gap, 20);
		touch(bread, t + 200, t + 250, MotionEvent.ACTION_MOVE, gap + 40, 20);
		draw(bread);
		touch(bread, t + 200, t + 1250, MotionEvent.ACTION_UP, gap + 40, 20);
		assertEquals(3, EmBreadView.namelist.size());
		// a tap on the moved label goes back to its department
		touch(bread, t + 1500, t + 1500, MotionEvent.ACTION_DOWN, northern.centerX() + 40, 20);
		touch(bread, t + 1500, t + 1600, MotionEvent.ACTION_UP, northern.centerX() + 40, 20);
		assertEquals(names[0], EmBreadView.namelist.get(EmBreadView.namelist.size() - 1).getName());
	}

	/** The screen draws the breadcrumb strip. */
	private static void draw(View v) {
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Where the strip last placed the label of this name. */
	private static Rect label(String name) {
		for (Object item : EmBreadView.clickItems) {
			if (name.equals(ReflectionHelpers.getField(item, "name"))) {
				return ReflectionHelpers.getField(item, "rt");
			}
		}
		return null;
	}

	private static void touch(View v, long down, long at, int action, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}
}
