package com.em.mobile.sms;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.em.mobile.JobTestBase;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;

/**
 * OA push, the part that works: an IM/OAPUSH notice from the server is acknowledged and kept in the helper
 * conversation as "title:body" with its oaurl (which the chat screen opens). It makes no session row yet (see the report).
 */
public class OaPushStoreTest extends JobTestBase {

	@Test
	public void oaPushIsAckedAndKeptWithItsUrl() throws Exception {
		loginAs("alice@corp.example", "alice123");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort()
				+ "/notice/push?user=alice@corp.example&kind=oa&title=Leave&sender=HR&oaname=OA&oaurl=http://oa.example/leave/7&body=approve%20please")
				.openConnection();
		assertEquals(200, c.getResponseCode());
		String seqid = new String(c.getInputStream().readAllBytes()).trim();
		String[] row = new String[3];
		host.runUntil(10000, () -> {
			Cursor cu = EmChatHistoryDbAdapter.getInstance().getDB()
					.rawQuery("select jid, content, yunappurl from chathistory where seqid = ?", new String[] { seqid });
			try {
				if (!cu.moveToFirst()) {
					return false;
				}
				for (int i = 0; i < 3; i++) {
					row[i] = cu.getString(i);
				}
				return true;
			} finally {
				cu.close();
			}
		});
		assertEquals("helper#mail.example@chat.example", row[0]);
		assertEquals("Leave:approve please", row[1]);
		assertEquals("http://oa.example/leave/7", row[2]);
		Map<String, ?> pending = server.store().pendingOf("alice#corp.example");
		host.runUntil(10000, () -> !pending.containsKey(seqid));
		assertEquals("acknowledged", false, pending.containsKey(seqid));
	}
}
