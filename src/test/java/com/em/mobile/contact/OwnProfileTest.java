/*
 * Logs Alice in on the Mine screen while a second session as Bob collects her presences, then
 * edits her signature and replaces her avatar. The camera and crop apps are played by writing JPEG
 * bytes to the Uri each handed-over intent names and then reporting the result to the activity.
 * The crop intent appears only after the camera result. The cropped bytes are finally compared
 * with what the server stored and what its HTTP avatar endpoint returns.
 */
package com.em.mobile.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.em.mobile.EmSignActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmMineActivity;
import com.em.mobile.util.EmChatContent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * One's own profile: edit and save the signature (colleagues get it with the presence),
 * take a photo, crop it and save it as the avatar in the vCard, served by the avatar server.
 */
public class OwnProfileTest extends ContactJobBase {

	@Test
	public void editSignatureAndTakeANewAvatar() throws Exception {
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		// Listening before Alice logs in means her first presences are not missed.
		List<Presence> seen = presencesFrom(bob, "alice#corp.example");
		EmMineActivity me = mineAs("alice@corp.example", "alice123");

		me.findViewById(R.id.mysign).performClick();
		host.runUntil(10000, () -> host.top(EmSignActivity.class) != null);
		EmSignActivity sign = host.top(EmSignActivity.class);
		assertNotNull("signature editor", sign);
		((EditText) sign.findViewById(R.id.editsign)).setText("Out of office <Friday>");
		sign.findViewById(R.id.btnsignok).performClick();
		// the signature travels with the presence in the app's escaped form, which readers unescape
		host.runUntil(10000, () -> seen.stream().anyMatch(p -> p.getSign() != null));
		assertEquals("Out of office <Friday>", EmChatContent.convertXmlStr(seen.get(seen.size() - 1).getSign()));
		assertEquals("Out of office <Friday>", ((TextView) me.findViewById(R.id.mysign)).getText().toString());

		// the avatar: camera, then the crop, each handed to another app
		host.runUntil(10000, () -> EmMineActivity.instance == me && host.top() != sign);
		me.findViewById(R.id.myphoto).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(clickText(menu.getWindow().getDecorView(), me.getString(R.string.photograph)));
		host.run(200);
		Intent camera = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The 640-pixel camera image is written to the output Uri the intent named, then request
		// code 25 tells the activity the photo is ready.
		writeJpeg(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640);
		shadowOf(me).callOnActivityResult(25, Activity.RESULT_OK, null);
		host.run(200);
		Intent crop = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The 256-pixel crop is written next. The returned bytes are the exact file content, so
		// the server copy must match byte for byte.
		byte[] cropped = writeJpeg(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 256);
		shadowOf(me).callOnActivityResult(27, Activity.RESULT_OK, null);
		host.runUntil(10000, () -> server.store().photos.containsKey("alice#corp.example"));
		assertArrayEquals(cropped, server.store().photos.get("alice#corp.example"));
		// The same bytes must come back from the avatar download on the server's HTTP port.
		try (InputStream in = new URL("http://127.0.0.1:" + server.httpPort() + "/img/ImageDownload?usr=alice@corp.example").openStream()) {
			assertArrayEquals(cropped, in.readAllBytes());
		}
	}

	/** What the camera or the crop app writes to the file it was given. */
	static byte[] writeJpeg(Uri to, int size) throws Exception {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		// The image content does not matter; only the byte-exact round trip is checked.
		b.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		try (OutputStream f = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(to)) {
			f.write(out.toByteArray());
		}
		// Returns the very bytes written, so callers can compare the stored avatar with them.
		return out.toByteArray();
	}
}
