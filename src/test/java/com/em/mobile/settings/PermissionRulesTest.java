/*
 * Checks the permission helpers on a bare Robolectric activity, with no login. A PermissionHelper
 * records each success or failure callback in outcome as "ok N" or "refused N", and the tests
 * compare that list after feeding in system answers or making requests. Grants and denials are set
 * through the application shadow and the camera app-op through the AppOpsManager shadow. JUnit
 * makes a new instance for each test, so each test gets its own activity, helper and empty
 * outcome.
 */
package com.em.mobile.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.em.mobile.Permission.PermissionHelper;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.Permission.PermissionUtil;
import com.em.mobile.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the runtime permission requests rest on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRulesTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> outcome = new ArrayList<>();
	/**
	 * Both callbacks append to one list in call order, so comparing the whole list checks how many
	 * answers succeeded, how many failed, and in what order.
	 */
	private final PermissionHelper helper = new PermissionHelper(activity, new PermissionInterface() {
		public int getPermissionsRequestCode() {
			return 0;
		}

		public String[] getPermissions() {
			return new String[0];
		}

		public void requestPermissionsSuccess(int requestCode) {
			outcome.add("ok " + requestCode);
		}

		public void requestPermissionsFail(int requestCode) {
			outcome.add("refused " + requestCode);
		}
	});

	/**
	 * Short aliases keep the result arrays below readable.
	 */
	private static final int G = PackageManager.PERMISSION_GRANTED;
	private static final int D = PackageManager.PERMISSION_DENIED;

	@Test
	public void systemAnswerCountsAsGrantedOnlyWhenEveryPermissionIsUsable() {
		String[] camera = PermissionUtil.PermissionsForCamera;
		// The camera permissions are granted on the app first, so only the result array and the
		// app-op mode decide each outcome that follows.
		shadowOf(activity.getApplication()).grantPermissions(camera);
		// All granted gives "ok 2"; in the next call one denied entry in the array is enough for
		// "refused 2".
		helper.requestPermissionsResult(activity, 2, camera, new int[] { G, G });
		helper.requestPermissionsResult(activity, 2, camera, new int[] { G, D });
		// an interrupted request comes back with empty arrays
		helper.requestPermissionsResult(activity, 2, new String[0], new int[0]);
		// granted, but the camera operation is blocked for the app
		AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_IGNORED blocks the camera operation for this uid and package. Even with every
		// result granted, the helper then reports refusal.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
		helper.requestPermissionsResult(activity, 2, camera, new int[] { G, G });
		// Four calls, one entry each, in order: only the first call, with full grants and no
		// app-op block, succeeds.
		assertEquals(List.of("ok 2", "refused 2", "refused 2", "refused 2"), outcome);
	}

	@Test
	public void requestAsksOnlyForMissingPermissions() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		// getDeniedPermissions returns only the missing subset, here CAMERA out of the camera set.
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, PermissionUtil.getDeniedPermissions(activity, PermissionUtil.PermissionsForCamera));
		helper.requestActivityPermissions(PermissionUtil.PermissionsForCamera, 2);
		// The request asks the system only for the missing CAMERA, and no callback runs until the
		// system answers.
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertTrue(outcome.isEmpty());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// With nothing missing, the result is null rather than an empty array, and the request
		// below reports success at once without asking the system.
		assertNull(PermissionUtil.getDeniedPermissions(activity, PermissionUtil.PermissionsForCamera));
		helper.requestActivityPermissions(PermissionUtil.PermissionsForCamera, 2);
		assertEquals(List.of("ok 2"), outcome);

		// codeToPermission maps a request code to its permission array; an unknown code such as 0
		// gives null.
		assertArrayEquals(PermissionUtil.PermissionsForPHONE, PermissionUtil.codeToPermission(PermissionUtil.PHONE_REQUESTCODE));
		assertArrayEquals(PermissionUtil.PermissionsForMicrophone, PermissionUtil.codeToPermission(PermissionUtil.MICROPHONE_REQUESTCODE));
		assertNull(PermissionUtil.codeToPermission(0));
		// The display names of the camera set are joined with the 、 separator.
		assertEquals("相机、读写权限", PermissionUtil.permissionsToNames(PermissionUtil.PermissionsForCamera));
	}

	@Test
	public void cameraAndStorageAreAskedTogether() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		// A false result here also starts a request under the given code 7.
		assertFalse(PermissionUtils.isGrantExternalRW(activity, 7));
		assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
		// All three permissions are asked, although storage is already granted and only the camera
		// is missing.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Once the camera is granted as well, the same call returns true.
		assertTrue(PermissionUtils.isGrantExternalRW(activity, 7));
	}
}
