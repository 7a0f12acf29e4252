package com.em.mobile.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * In a chat, the camera (with storage), gallery (storage) and record buttons ask the system
 * for their permissions; granted, the camera is handed the capture; refused, the user is told
 * which permission is missing and nothing is started.
 */
public class ChatPermissionTest extends JobTestBase {

	@Test
	public void chatAsksForCameraStorageAndMicrophone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		main.startActivity(new Intent(main, EmContactChatActivity.class).putExtra("jid", "bob#corp.example@chat.example").putExtra("type", 0));
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull(chat);

		chat.findViewById(R.id.btnextend).performClick();
		// camera: asked for camera and storage; the user allows both; the camera app takes over
		host.handedOver.clear();
		chat.findViewById(R.id.tabPhotograph).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
		assertEquals(2, asked.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
		answer(chat, asked, true);
		host.runUntil(10000, () -> handed(MediaStore.ACTION_IMAGE_CAPTURE));
		assertTrue(host.handedOver.toString(), handed(MediaStore.ACTION_IMAGE_CAPTURE));

		// gallery: asked for reading storage; refused: a toast names the permission, no picker
		host.handedOver.clear();
		chat.findViewById(R.id.tabImage).performClick();
		asked = shadowOf(chat).getLastRequestedPermission();
		assertEquals(3, asked.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, asked.requestedPermissions);
		answer(chat, asked, false);
		host.run(300);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("读写权限"));
		assertTrue(host.handedOver.toString(), !handed(Intent.ACTION_CHOOSER));

		// record button held: asked for the microphone; refused: a toast names it
		chat.findViewById(R.id.btn_voice).performClick();
		long t = SystemClock.uptimeMillis();
		chat.findViewById(R.id.btn_record).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		host.runUntil(10000, () -> shadowOf(chat).getLastRequestedPermission().requestCode == 1);
		asked = shadowOf(chat).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
		answer(chat, asked, false);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("麦克风"));
	}

	/** Whether an intent with this action went to another app (the system's permission dialog goes there too). */
	private boolean handed(String action) {
		return host.handedOver.stream().anyMatch(i -> action.equals(i.getAction()));
	}

	/** The system's answer to a permission request, as the user gave it (the request is over then). */
	static void answer(android.app.Activity a, ShadowActivity.PermissionsRequest asked, boolean allow) {
		org.robolectric.util.ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
		int[] results = new int[asked.requestedPermissions.length];
		if (allow) {
			shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
		} else {
			java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
	}
}
