/*
 * Sends a gallery picture from alice's chat and checks it end to end. The image tab hands out a
 * chooser that wraps a pick intent. The test feeds back a JPEG file as the gallery's result. The
 * picture must reach the stub file service and arrive at bob as a message whose body is the file
 * key. Tapping the bubble opens the full-screen viewer, and its save button must write exactly one
 * file to the public pictures folder.
 */
package com.em.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmDownLoadPicActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** A picture from the gallery is uploaded to the file service and sent to bob; tapped, it opens full screen and is saved. */
public class PictureTest extends JobTestBase {

	@Test
	public void galleryPictureReachesPeerAndOpensFullScreen() throws Exception {
		Activity main = loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		// Bob's listener is registered before anything is sent, so the picture message cannot
		// arrive before it is in place.
		List<Message> bobGot = ChatJobs.inbox(bob);
		EmContactChatActivity chat = ChatJobs.openChatFromCard(host, main, ChatJobs.BOB);
		// Storage permissions are granted up front, so picking and saving are not stopped by a
		// permission request.
		shadowOf(host.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		chat.findViewById(R.id.btnextend).performClick();
		chat.findViewById(R.id.tabImage).performClick();
		host.runUntil(10000, () -> !host.handedOver.isEmpty());
		// The newest handed-over intent is taken, since earlier ones may already be in the list.
		Intent pick = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// the gallery hands back a picture
		File photo = new File(host.app.getCacheDir(), "beach.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// The result goes straight to the chat screen for the chooser intent it started, carrying
		// a file URI as the gallery would.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Uploading and sending take longer than other steps, so this wait allows 15000.
		host.runUntil(15000, () -> bobGot.stream().anyMatch(m -> m.getpicserver() != null && m.getBody() != null));
		Message got = bobGot.stream().filter(m -> m.getpicserver() != null && m.getBody() != null).findFirst().orElse(null);
		assertNotNull("bob receives the picture message", got);
		// The body of the received message must match a key in the server's file store, which
		// shows the upload came before the send.
		assertTrue(server.store().files.keySet().toString(), server.store().files.keySet().stream().anyMatch(k -> k.contains(got.getBody())));

		// The bubble opens the picture full screen; save puts it into the gallery
		ListView bubbles = (ListView) chat.findViewById(R.id.chatlist);
		// a bubble takes taps once its picture has loaded (the loader then tags it)
		host.runUntil(10000, () -> ChatJobs.firstInRows(bubbles, R.id.chatpic) != null && ChatJobs.firstInRows(bubbles, R.id.chatpic).getTag() != null);
		// The bubble is tapped only after its picture view has a tag, since the loader tags it
		// once the picture has loaded.
		ChatJobs.firstInRows(bubbles, R.id.chatpic).performClick();
		host.runUntil(10000, () -> host.top(EmDownLoadPicActivity.class) != null);
		EmDownLoadPicActivity view = host.top(EmDownLoadPicActivity.class);
		assertNotNull(view);
		// A hidden progress view means the full-size download has finished, so save has a picture
		// to write.
		host.runUntil(10000, () -> view.findViewById(R.id.download_progress).getVisibility() != android.view.View.VISIBLE);
		view.findViewById(R.id.btnsave).performClick();
		File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		host.runUntil(10000, () -> gallery.list() != null && gallery.list().length > 0);
		// Exactly one file proves that a single save wrote a single picture.
		assertTrue("saved into the gallery", gallery.list() != null && gallery.list().length == 1);
	}
}
