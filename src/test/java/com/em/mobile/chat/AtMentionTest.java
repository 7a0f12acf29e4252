/*
 * Checks that an @-mention in a group message reaches the session list. It seeds the stub server's
 * store with group 1001, with alice as owner and bob as member. Bob's connection then sends a
 * groupchat message whose at-info names alice. The test expects the group's session row to start
 * with the groupat tip and still show the message body.
 */
package com.em.mobile.chat;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmSessionActivity;
import com.em.stub.server.Store;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** On the receiving side, a group message that @-mentions alice marks the group's session row with the "@ you" tip. */
public class AtMentionTest extends JobTestBase {

	@Test
	public void mentionMarksTheGroupSessionRow() throws Exception {
		// Members are keyed by their local part and take their nick from the store's user record,
		// so the group mirrors the seeded accounts.
		Store st = server.store();
		Store.Group g = new Store.Group();
		g.gid = "1001";
		g.name = "Sales Team";
		for (String login : new String[] { "alice@corp.example", "bob@corp.example" }) {
			Store.Member m = new Store.Member();
			m.local = st.user(login).local;
			m.nick = st.user(login).name;
			m.role = login.startsWith("alice") ? "owner" : "member";
			m.jointime = System.currentTimeMillis();
			g.members.put(m.local, m);
		}
		st.groups.put(g.gid, g);
		// Bob connects before alice logs in, so his client is ready to send once her session
		// exists.
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		loginAs("alice@corp.example", "alice123");

		Message m = new Message("1001@group.chat.example", Message.Type.groupchat);
		// The sender is the group address with a resource that carries bob's display name and
		// account, as group traffic arrives from the server.
		m.setFrom("1001@group.chat.example/Bob Wang::bob#corp.example");
		m.setBody("@Alice Liu please check");
		m.setSeqId("s24-1");
		// The at-info addresses alice's full chat address together with the mention text as it
		// appears in the body.
		m.setAtInfoString(ChatJobs.ALICE + "::@Alice Liu::0::10$");
		bob.sendPacket(m);
		ListView list = (ListView) EmSessionActivity.instance.findViewById(R.id.session_list);
		String tip = EmSessionActivity.instance.getString(R.string.groupat);
		// The result of the wait is ignored; the assertion below reports the rows if the tip never
		// appears.
		host.runUntil(10000, () -> ChatJobs.rows(list).toString().contains(tip));
		// Row 0 is taken to be the group's session, since no other conversation exists here.
		View row = ChatJobs.row(list, 0);
		String content = ((TextView) row.findViewById(R.id.chatcontent)).getText().toString();
		// The row text must begin with the tip and also contain the body, so the tip is a prefix
		// and does not replace the message.
		assertTrue(ChatJobs.rows(list).toString(), content.startsWith(tip) && content.contains("please check"));
	}
}
