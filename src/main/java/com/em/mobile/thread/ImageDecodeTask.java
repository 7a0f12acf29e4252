/*
 * Decodes a locally stored app avatar into an ImageView without any network fetch. If no local
 * avatar exists, or a roster entry with a vCard exists, the default image is shown. The decoding
 * and scaling steps match GetAppIconTask.
 */
package com.em.mobile.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;

import java.io.ByteArrayInputStream;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 异步解码本地保存的应用头像
 *
 */
public class ImageDecodeTask extends AsyncTask<Object, String, Bitmap> {

	private final String TAG = this.getClass().getSimpleName();

	ImageView imageView;
	String jidString;
	int defaultResId;

	@Override
	protected Bitmap doInBackground(Object... ob) {
		if (ob == null) {
			return null;
		}

		jidString = (String) ob[0];
		imageView = (ImageView) ob[1];
		defaultResId = (Integer) ob[2];

		String appAvatar;
		PersonInfo roster;
		if (EmMainActivity.mapRoster == null) {
			roster = null;
		}
		else{
			roster = EmMainActivity.mapRoster.get(jidString);
		}
		
		// A roster entry with a vCard means no app avatar is decoded, so the default image is
		// used.
		if ( roster != null && roster.getVCard() != null) {
			appAvatar = null;
		}else{
			appAvatar = EmChatHistoryDbAdapter.getInstance().getCompanyAppAvatar(jidString);
		}

		if( appAvatar == null || appAvatar.length() == 0){
			return null;
		}

		try {
			byte[] byteData = StringUtils.decodeBase64(appAvatar);
			Bitmap bitmap = null;
			if(byteData == null){
				return null;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(byteData);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// Bounds-only pass: fills opts.outWidth and leaves the stream consumed.
			bitmap = BitmapFactory.decodeStream(bais, null, opts);

			float realNeedToW = 94.0f;
			float realImgWidth = opts.outWidth;
			int screenW = EmPlatFormFunction.getWidthPixs();
			double ratio = screenW / 800f;
			int finalW = (int) (realNeedToW * ratio);
			// Sample size is the image width divided by 94 px scaled by screen width over 800; at
			// 720 px this gives 84, so a 168 px image decodes at half size.
			int scale = (int) (realImgWidth / finalW);
			opts.inSampleSize = scale;

			bais.close();
			// The stream is reopened because the bounds pass read it to the end.
			bais = new ByteArrayInputStream(byteData);

			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(bais, null, opts);
			
			bais.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Unlike GetAppIconTask, a view with a null tag also accepts the result, so untagged views
		// still get an image or the default.
		if (jidString.equals(imageView.getTag()) || imageView.getTag() == null) {
			if (result == null) {
				try {
					imageView.setImageResource(defaultResId);
					imageView.setTag(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				imageView.setImageBitmap(result);
			}
		}
	}
}
