/*
 * Turns a camera shot or a gallery pick into a small square avatar bitmap over two rounds of
 * activity results, both handled by one shared CropHelper. The first round (camera or gallery)
 * yields a source Uri and starts the crop. The second round (crop) yields the bitmap. The camera
 * round reads nothing from its result intent, because the picture sits in the fixed file whose
 * provider Uri was handed to the camera, so getCameraUri must give the same Uri both times.
 */
package com.em.mobile.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

/**
 * Avatar capture and crop. The caller starts buildCameraIntent() with request 161 or
 * buildGalleryIntent() with request 160 and passes every result of 160, 161, 127 and 128 to
 * sethandleResultListerner. A picture from 160 or 161 is sent to the system crop (a 256x256
 * square), whose result comes back as 128 or 127; the cropped bitmap then reaches
 * CropHandler.onPhotoCropped with that code.
 */
public class ImageUtil {

	private static final String TAG = "ImageUtil";

	/**
	 * Receives the outcome of one crop flow; getContext supplies the activity that starts the crop
	 * and whose results are passed back in.
	 */
	public interface CropHandler {

		void onPhotoCropped(Bitmap bitmap, int requestType);

		void onCropFailed(String errMsg);

		Activity getContext();

		void onCropCancel();
	}

	/**
	 * Created on first use by getCropHelperInstance; the helper keeps no per-flow fields, so one
	 * instance serves every caller.
	 */
	private static CropHelper cropHelper;

	public static synchronized CropHelper getCropHelperInstance() {
		if (cropHelper == null) {
			cropHelper = new CropHelper();
		}
		return cropHelper;
	}

	public static class CropHelper {

		/**
		 * The crop codes 127 and 128 let the handler tell whether a cropped picture started from
		 * the camera or from the gallery.
		 */
		public static final int REQUEST_GALLERY = 160;
		public static final int REQUEST_CAMERA = 161;
		public static final int REQUEST_CROP_CAMERA = 127;
		public static final int REQUEST_CROP_GALLERY = 128;

		/**
		 * Side in pixels of the square crop output, sent as both outputX and outputY.
		 */
		private static final int OUTPUT_SIZE = 256;

		private CropHelper() {
		}

		/**
		 * The camera writes the picture to a file in the app's folder on external storage, the
		 * folder the file provider shares.
		 */
		private File getCameraFile() {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/263EM");
			// The folder is created when missing; the file name is fixed, so each camera shot
			// overwrites the previous one.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return new File(dir, "crop_camera.jpeg");
		}

		private Uri getCameraUri() {
			// The authority is the package name plus ".fileprovider" and must match a provider
			// declared for this app, or getUriForFile throws.
			return FileProvider.getUriForFile(EmApplication.mContext,
					EmApplication.mContext.getPackageName() + ".fileprovider", getCameraFile());
		}

		public Intent buildCameraIntent() {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full picture to that Uri instead of
			// returning a thumbnail; the grant flags let it write through the provider.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraUri());
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			return intent;
		}

		public Intent buildGalleryIntent() {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");
			return intent;
		}

		private Intent buildCropIntent(Uri source) {
			// On a device with no activity for this action, startActivityForResult throws, and
			// startCrop reports that through onCropFailed.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(source, "image/*");
			// The read grant lets the crop app open the camera file's provider Uri.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra("crop", "true");
			// An aspect of 1:1 forces a square, so with outputX and outputY of 256 the result is
			// 256x256.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", OUTPUT_SIZE);
			intent.putExtra("outputY", OUTPUT_SIZE);
			// return-data asks for the bitmap in the "data" extra, which readCropResult checks
			// first.
			intent.putExtra("return-data", true);
			return intent;
		}

		/**
		 * Example: the camera returns RESULT_OK for 161, so a crop starts on the camera file as
		 * 127; when that crop returns OK, the bitmap goes to onPhotoCropped(bitmap, 127).
		 */
		public void sethandleResultListerner(CropHandler handler, int requestCode, int resultCode, Intent data) {
			if (handler == null) {
				return;
			}
			// A cancel in either round, camera, gallery or crop, ends in onCropCancel.
			if (resultCode == Activity.RESULT_CANCELED) {
				handler.onCropCancel();
				return;
			}
			if (resultCode != Activity.RESULT_OK) {
				handler.onCropFailed("result " + resultCode);
				return;
			}
			Activity activity = handler.getContext();
			switch (requestCode) {
			// The picture is read from the file behind getCameraUri, not from data.
			case REQUEST_CAMERA:
				startCrop(handler, activity, getCameraUri(), REQUEST_CROP_CAMERA);
				break;
			case REQUEST_GALLERY:
				// The gallery must return the content Uri of the picked image in data.
				if (data == null || data.getData() == null) {
					handler.onCropFailed("no picture");
				} else {
					startCrop(handler, activity, data.getData(), REQUEST_CROP_GALLERY);
				}
				break;
			// Both crop codes are read the same way; the code is passed on so the handler knows
			// the source.
			case REQUEST_CROP_CAMERA:
			case REQUEST_CROP_GALLERY:
				Bitmap bitmap = readCropResult(activity, data);
				if (bitmap == null) {
					handler.onCropFailed("no cropped picture");
				} else {
					handler.onPhotoCropped(bitmap, requestCode);
				}
				break;
			// Results of other requests are ignored, so the caller may pass every result here.
			default:
				break;
			}
		}

		private void startCrop(CropHandler handler, Activity activity, Uri source, int requestCode) {
			try {
				// The crop's result reaches the activity's onActivityResult under requestCode and
				// must be passed to sethandleResultListerner again.
				activity.startActivityForResult(buildCropIntent(source), requestCode);
			} catch (Exception e) {
				Log.e(TAG, "no crop activity", e);
				handler.onCropFailed(e.getMessage());
			}
		}

		/**
		 * The crop returns the small bitmap in the "data" extra; some crop apps return a Uri instead.
		 */
		private Bitmap readCropResult(Activity activity, Intent data) {
			if (data == null) {
				return null;
			}
			if (data.getExtras() != null) {
				Object bitmap = data.getExtras().get("data");
				if (bitmap instanceof Bitmap) {
					return (Bitmap) bitmap;
				}
			}
			// Fallback for crop apps that return a Uri; if decoding yields null or throws, the
			// method returns null.
			if (data.getData() != null) {
				try {
					InputStream in = activity.getContentResolver().openInputStream(data.getData());
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					return bitmap;
				} catch (Exception e) {
					Log.e(TAG, "cropped picture not read", e);
				}
			}
			return null;
		}
	}
}
