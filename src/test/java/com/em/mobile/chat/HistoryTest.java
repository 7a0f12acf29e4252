/*
 * Checks clearing a chat's history from its settings screen and pulling it back from the server.
 * Two messages from bob are opened in a chat, then cleared. The test holds back the delete task so
 * it can check that a back press waits for it. The history screen then syncs the messages back,
 * copies one on long press, and ignores an app-picture update after it is left. A later picture
 * message then checks that a finished download redraws the list.
 */
package com.em.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.em.mobile.EmChatHistoryActivity;
import com.em.mobile.EmChatSettingActivity;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmSessionActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The chat settings clear a chat's history (here and on the server's session list); the history screen syncs the last week back from the server. */
public class HistoryTest extends JobTestBase {

	@Test
	public void clearThenSyncTheLastWeekBack() throws Exception {
		// Alice logs in, then bob sends two messages that become one session row.
		loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		ChatJobs.chat(bob, ChatJobs.ALICE, "history one", "s25-1");
		ChatJobs.chat(bob, ChatJobs.ALICE, "history two", "s25-2");
		ListView sessions = (ListView) EmSessionActivity.instance.findViewById(R.id.session_list);
		host.runUntil(10000, () -> ChatJobs.rows(sessions).toString().contains("history two"));
		ChatJobs.tap(sessions, 0);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		ListView bubbles = (ListView) chat.findViewById(R.id.chatlist);
		host.runUntil(10000, () -> ChatJobs.rows(bubbles).toString().contains("history two"));

		// Clear
		chat.findViewById(R.id.contacthistorybtn).performClick();
		// The chat's history button opens the settings screen, and the test waits until that
		// screen is on top.
		host.runUntil(10000, () -> host.top(EmChatSettingActivity.class) != null);
		EmChatSettingActivity settings = host.top(EmChatSettingActivity.class);
		assertNotNull(settings);
		// Async tasks are collected here instead of run, so the delete is still pending when back
		// is pressed.
		List<Runnable> deletes = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		settings.findViewById(R.id.layout_clear_chat_history).performClick();
		ChatJobs.tapInDialog(settings.getString(R.string.delete_history_yes));
		// A back key press while the delete is queued must not finish the settings screen.
		settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse("back waits for the delete", settings.isFinishing());
		// The executor override is removed first, so the captured delete runs on plain threads
		// just as the test starts them.
		ShadowPausedAsyncTask.overrideExecutor(null);
		deletes.forEach(r -> new Thread(r).start());
		// Both sides must finish: the local row for the first message is gone and the server marks
		// the session deleted.
		host.runUntil(10000, () -> ChatJobs.stored("chathistory", "s25-1", "content") == null
				&& server.store().sessions.get("alice#corp.example").get("bob#corp.example").deleted);
		// The clear covers the whole chat, not just the first message.
		assertEquals(null, ChatJobs.stored("chathistory", "s25-2", "content"));
		assertTrue("the server's session is dropped", server.store().sessions.get("alice#corp.example").get("bob#corp.example").deleted);
		// The chat still open underneath loses its bubbles too.
		host.runUntil(10000, () -> !ChatJobs.rows(bubbles).toString().contains("history"));
		assertFalse("the open chat is emptied", ChatJobs.rows(bubbles).toString().contains("history"));

		// The history screen pulls the last week back from the server
		settings.findViewById(R.id.layout_chat_history).performClick();
		host.runUntil(10000, () -> host.top(EmChatHistoryActivity.class) != null);
		EmChatHistoryActivity history = host.top(EmChatHistoryActivity.class);
		ListView rows = (ListView) history.findViewById(R.id.chatlist);
		// Right after the clear, the history screen has nothing local to show.
		assertFalse(ChatJobs.rows(rows).toString().contains("history one"));
		history.findViewById(R.id.ib_synch_all_sessions).performClick();
		// The wait uses the second message as its signal; both messages must then be back on
		// screen and stored again locally.
		host.runUntil(10000, () -> ChatJobs.rows(rows).toString().contains("history two"));
		assertTrue(ChatJobs.rows(rows).toString(), ChatJobs.rows(rows).toString().contains("history one"));
		assertEquals("history one", ChatJobs.stored("chathistory", "s25-1", "content"));

		// A long press copies the pressed message
		ChatJobs.longPress(rows, "history one");
		// Item 0 of the long-press menu is the copy entry, which puts the pressed message's text
		// on the clipboard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("history one", ((ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		// An app picture that arrives after the screen is left is dropped
		host.runUntil(10000, () -> history.findViewById(R.id.rl_session_tip).getVisibility() != View.VISIBLE);
		// The tip must be hidden first, so the screen is idle when back is pressed.
		history.findViewById(R.id.btnback).performClick();
		// The update message is posted to the handler of a screen that has been left. Running the
		// looper for 200 lets it be handled, and the test only requires that nothing fails.
		history.uiHandler.sendEmptyMessage(EmChatHistoryActivity.UPDATETOYUNAPPPIC);
		host.run(200);

		// A picture's thumbnail is drawn as soon as it is downloaded
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// A 64 by 48 JPEG is encoded in memory and served by the stub file store under the key
		// pic-1.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		server.store().files.put("pic-1", jpg.toByteArray());
		// A picture message's body is the file key, and picserver gives the host and port to
		// download it from.
		Message pic = new Message(ChatJobs.ALICE, Message.Type.chat);
		pic.setBody("pic-1");
		pic.setSeqId("s25-3");
		pic.setpicserver("127.0.0.1:" + server.httpPort());
		bob.sendPacket(pic);
		host.runUntil(10000, () -> ChatJobs.stored("chathistory", "s25-3", "content") != null);
		settings.findViewById(R.id.layout_chat_history).performClick();
		// Opening history again must give a new screen instance, not the one that was left.
		host.runUntil(10000, () -> host.top(EmChatHistoryActivity.class) != null && host.top(EmChatHistoryActivity.class) != history);
		EmChatHistoryActivity again = host.top(EmChatHistoryActivity.class);
		ListView shown = (ListView) again.findViewById(R.id.chatlist);
		// Three rows here means the two synced messages plus the picture.
		host.runUntil(10000, () -> ChatJobs.rows(shown).size() == 3);
		// A one-element array lets the observer's callback change the count from inside the
		// anonymous class.
		int[] redrawn = {0};
		shown.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				redrawn[0]++;
			}
		});
		// Handler message 6 carries the file's guid, the peer and the picture server in its data
		// bundle, the same values the picture message was sent with.
		android.os.Message download = again.uiHandler.obtainMessage(6);
		download.getData().putString("guid", "pic-1");
		download.getData().putString("peerjid", ChatJobs.BOB);
		download.getData().putString("picserver", "127.0.0.1:" + server.httpPort());
		download.sendToTarget();
		assertTrue("the list is redrawn", host.runUntil(10000, () -> redrawn[0] > 0));
	}
}
