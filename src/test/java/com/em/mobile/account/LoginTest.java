package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.em.mobile.JobTestBase;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;

/** Typing a name (any case) and password logs in; the server sees the user online and the account is saved. */
public class LoginTest extends JobTestBase {

	@Test
	public void loginReachesServerAndSavesAccount() {
		loginAs("Carol@Corp.Example", "carol123");
		assertTrue("online at the server",
				host.runUntil(10000, () -> server.isOnline("carol@corp.example")
						&& server.store().clientInfo.containsKey("carol#corp.example")));
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
		assertEquals("carol@corp.example", db.getUserSettings("name", ""));
		assertEquals("carol123", db.getUserSettings("psw", ""));
	}
}
