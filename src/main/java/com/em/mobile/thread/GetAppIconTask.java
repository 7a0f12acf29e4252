/*
 * Loads an app icon in the background and shows it in an ImageView. It takes the Base64 avatar
 * from the local database, or fetches it from an image server and stores it back when the local
 * copy is empty. The bytes are decoded twice, first for the width only and then scaled down, and
 * the result is posted only if the view's tag still matches the requested id.
 */
package com.em.mobile.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmImageUitls;
import com.em.mobile.util.EmPlatFormFunction;

import java.io.ByteArrayInputStream;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 异步下载应用图标文件
 *
 */
public class GetAppIconTask extends AsyncTask<Object, String, Bitmap> {

	private final String TAG = this.getClass().getSimpleName();

	ImageView imageView;
	String jidString;
	int defaultResId;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(Object... params) {
		if (params == null) {
			return null;
		}

		// Parameters are positional: the id string, the target ImageView and the default resource
		// id as an Integer.
		jidString = (String) params[0];
		imageView = (ImageView) params[1];
		defaultResId = (Integer) params[2];

		String appAvatar = null;
		PersonInfo roster = EmMainActivity.mapRoster != null ? EmMainActivity.mapRoster.get(jidString) : null;
		// When a roster entry with a vCard exists, appAvatar stays null, so the server fetch below
		// is used.
		if ( roster != null && roster.getVCard() != null) {
		}else{
			appAvatar = EmChatHistoryDbAdapter.getInstance().getCompanyAppAvatar(jidString);
		}

		if (appAvatar == null || appAvatar.length() == 0) {

			// The image host comes from the header_server user setting, with a built-in default
			// when none is stored.
			String imgUrl = EmChatHistoryDbAdapter.getInstance().getUserSettings("header_server",
					"img.avatar-server.example");
			appAvatar = EmImageUitls.getCompanyAppHeadPhoto(imgUrl, jidString);
			if (appAvatar == null || appAvatar.length() == 0) {
				return null;
			}
			else {
				// A fetched avatar is written to the database so later loads can use the local
				// copy.
				EmChatHistoryDbAdapter.getInstance().updatePhotoData(jidString, appAvatar);
			}
		}

		try {
			byte[] byteData = StringUtils.decodeBase64(appAvatar);
			Bitmap bitmap = null;
			if(byteData == null){
				return null;
			}

			ByteArrayInputStream bais = new ByteArrayInputStream(byteData);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass reads only the image size into opts and consumes the stream.
			opts.inJustDecodeBounds = true;
			bitmap = BitmapFactory.decodeStream(bais, null, opts);

			// The target width is 94 px on an 800 px wide screen, scaled to this screen: at 1080
			// px, ratio 1.35 gives finalW 126, and a 400 px image gives scale 3; a smaller image
			// gives 0, which decodes at full size.
			float realNeedToW = 94.0f;
			float realImgWidth = opts.outWidth;
			int screenW = EmPlatFormFunction.getWidthPixs();
			double ratio = screenW / 800f;
			int finalW = (int) (realNeedToW * ratio);
			int scale = (int) (realImgWidth / finalW);
			opts.inSampleSize = scale;

			// A fresh stream is needed because the bounds pass has already read the first one.
			bais.close();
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
		// The tag check skips results for a view that was reassigned to another id while this task
		// ran.
		if (jidString.equals(imageView.getTag())) {
			if (result == null) {
				Log.e(TAG, "get icon data error");
				try {
					imageView.setImageResource(defaultResId);
					// Clearing the tag after showing the default means a later success for the
					// same id won't replace it.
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
