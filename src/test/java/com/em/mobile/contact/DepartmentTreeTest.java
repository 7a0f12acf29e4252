package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.widget.EmBreadView;
import com.em.stub.server.Store;

import java.util.List;

import org.junit.Test;

/** Browse the department tree (enter a department, expand a leaf, open a person's card). */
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
	}
}
