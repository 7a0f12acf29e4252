/*
 * Checks two list builders of EmMainActivity by filling their static inputs directly and reading
 * the static lists they leave behind, with Robolectric supplying the Android runtime. The
 * phone-book case installs device contacts, runs the loader thread's body on the test thread, and
 * then inspects itemsunion and the letter index. The department case hangs a hand-built NODE tree
 * on maintree and reads the resulting items through page().
 */
package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.NODE;
import com.em.mobile.aidl.EmUserPara;
import com.em.mobile.common.PersonInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules under the contact lists, without a login: the phone book rows read from the device's
 * contacts provider, and a department page built from the organisation tree.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListRulesTest {

	@Test
	public void phoneBookRowsOnePerContactInPinyinOrderWithIndex() {
		// Six provider rows go in. Contact 3 appears twice with the same number written two ways,
		// and contact 5 has no name, so five distinct rows are expected.
		PhoneContacts.install(new String[] { "1", "王芳", "138-0000-0001" }, new String[] { "2", "Anna", "139 0000 0002" },
				new String[] { "3", "李雷", "138 0000 0003" }, new String[] { "3", "李雷", "13800000003" },
				new String[] { "4", "Li Ming", "138 0000 0004" }, new String[] { "5", null, "10086" });
		// Registering the normalised number of contact 3 as a colleague's is what later sets
		// belongtodepartment on its row.
		EmMainActivity.mapMobileNumber.put("13800000003", "lilei#corp.example@chat.example");
		// Calling run() directly keeps the load on the test thread, so the lists are complete when
		// the assertions start.
		new EmMainActivity.GetMobileContactThread().run();

		List<HashMap<String, Object>> rows = EmMainActivity.itemsunion;
		assertEquals(0, rows.get(0).get("type"));
		List<String> names = new ArrayList<String>();
		// Row 0 is the type-0 top row, so index i in names is index i + 1 in rows, which is why
		// later lookups add one.
		for (HashMap<String, Object> r : rows.subList(1, rows.size())) {
			names.add((String) r.get("name") + "/" + r.get("phone"));
		}
		// numbers without spaces or dashes, a number only once, a nameless contact under its number
		assertTrue(names.toString(), names.contains("王芳/13800000001") && names.contains("10086/10086") && names.size() == 5);
		assertTrue(names.toString(), names.indexOf("Anna/13900000002") < names.indexOf("李雷/13800000003")
				&& names.indexOf("Anna/13900000002") < names.indexOf("Li Ming/13800000004")
				&& names.indexOf("李雷/13800000003") < names.indexOf("王芳/13800000001")
				&& names.indexOf("Li Ming/13800000004") < names.indexOf("王芳/13800000001"));
		// the index points at the first row of each letter, which carries the letter's header
		for (Map.Entry<String, Integer> e : EmMainActivity.mapMobileFriendIndex.entrySet()) {
			HashMap<String, Object> first = rows.get(e.getValue());
			assertEquals(e.getKey(), first.get("title"));
			assertEquals(Boolean.TRUE, first.get("header"));
		}
		assertEquals("L", rows.get(EmMainActivity.mapMobileFriendIndex.get("L")).get("title"));
		// Two contacts sort under L, so the row after the first L row carries no header.
		assertEquals(Boolean.FALSE, rows.get(EmMainActivity.mapMobileFriendIndex.get("L") + 1).get("header"));
		// The nameless contact is listed under its digits and falls under "#".
		assertEquals("#", rows.get(names.indexOf("10086/10086") + 1).get("title"));
		// a number that belongs to a colleague is marked as such
		assertEquals(Boolean.TRUE, rows.get(names.indexOf("李雷/13800000003") + 1).get("belongtodepartment"));
		assertEquals(Boolean.FALSE, rows.get(names.indexOf("王芳/13800000001") + 1).get("belongtodepartment"));
		// mapMobileContact maps the normalised number back to the provider id, here "3", shared by
		// both raw rows of that contact.
		assertEquals("3", EmMainActivity.mapMobileContact.get("13800000003"));
	}

	@Test
	public void departmentPageOrdersBySuffixAndHidesOutsideContactsWhenNotAllowed() {
		NODE root = new NODE();
		// The "$n" suffix sets the department order and is not shown on the page; the number after
		// each name comes from the node's sum.
		child(root, "外部联系人$3", 1);
		child(root, "Sales$2", 4);
		child(root, "Admin$1", 2);
		// Zoe is added before Amy, so the Amy, Zoe order on the page must come from sorting.
		person(root, "zoe#corp.example@chat.example", "Zoe", "zoe");
		person(root, "amy#corp.example@chat.example", "Amy", "amy");
		EmMainActivity.maintree = root;
		EmUserPara para = new EmUserPara();
		// With outside contacts not allowed, the "$3" department is left off the page; set to
		// "true", it returns as the last department.
		para.setmGroupAddForein("false");
		EmMainActivity.mUserPara = para;
		// Each page() read follows setCurrentNode(null), which the assertions rely on to rebuild
		// items for the root.
		EmMainActivity.setCurrentNode(null);
		assertEquals("[null, Admin(2), Sales(4), Amy, Zoe]", page());

		para.setmGroupAddForein("true");
		EmMainActivity.setCurrentNode(null);
		assertEquals("[null, Admin(2), Sales(4), 外部联系人(1), Amy, Zoe]", page());
	}

	static void child(NODE parent, String name, int sum) {
		NODE n = new NODE();
		n.name = name;
		n.sum = sum;
		// The id only needs to differ between nodes, and the name's hash does that for these
		// names.
		n.id = name.hashCode();
		n.father = parent;
		// New children are pushed onto the front of the sibling chain, so the last one added
		// becomes parent.child.
		n.brother = parent.child;
		parent.child = n;
	}

	static void person(NODE dept, String jid, String name, String pinyin) {
		PersonInfo pi = new PersonInfo(jid, name, null, null, null, PersonInfo.STATETYPE.OFFLINE, "0");
		pi.setPinYin(pinyin);
		// The page resolves a member by jid through mapRoster, so the person is registered there
		// as well as in the department.
		EmMainActivity.mapRoster.put(jid, pi);
		dept.addPerson(jid);
	}

	static String page() {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, Object> r : EmMainActivity.items) {
			Object num = r.get("deparmentnum");
			// Only rows with a nodeinfo get their count appended, so person rows show the bare
			// name and a row without a name shows "null".
			out.add(r.get("deparmentname") + (num != null && r.get("nodeinfo") != null ? String.valueOf(num) : ""));
		}
		return out.toString();
	}
}
