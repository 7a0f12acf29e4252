/*
 * Shows one image full-screen with pinch zoom, loaded from the "urls" extra through
 * ImageLoaderUtil and a loading listener. The progress view is hidden when loading completes,
 * fails or is cancelled. The save button and the tap-to-close handler on the image are attached
 * only after the bitmap arrives, so neither does anything while loading or after a failure. The
 * back button and the back key both close the screen with the forward animation.
 */
package com.em.mobile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.boycy815.pinchimageview.PinchImageView;
import com.em.mobile.common.EmActivity;
import com.em.mobile.util.ImageLoaderUtil;
import com.em.mobile.util.ImageUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

public class EmDownLoadPicActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener
{

	/**
	 * Reports the screen's start and stop to the analytics agent. onResume and onPause must stay
	 * paired.
	 */
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadpic);

		// Stays an empty string when the intent has no extras, and is passed to the loader as it
		// is.
		String urls = "";
		Bundle extras = this.getIntent().getExtras();
		if (null != extras)
		{
			urls = extras.getString("urls");
		}

		TextView backBtn = (TextView) findViewById(R.id.btnback);
		backBtn.setOnTouchListener(this);
		backBtn.setOnClickListener(this);
		
		// btnSave gets no listener here. It becomes active only in onLoadingComplete.
		final Button btnSave = (Button) findViewById(R.id.btnsave);
		
		final PinchImageView downloadPic = (PinchImageView) findViewById(R.id.downloadpic);
		
		ImageLoaderUtil.getInstance().displayNormalImageByUrl(urls, downloadPic, new ImageLoadingListener()
		{
			
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				// On failure only the spinner is hidden. The image stays empty and save stays
				// inactive.
				findViewById(R.id.download_progress).setVisibility(View.GONE);
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage)
			{
				// Posts to the UI thread so every view change happens there, whatever thread
				// delivers the callback.
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						downloadPic.setImageBitmap(loadedImage);
						findViewById(R.id.download_progress).setVisibility(View.GONE);
						btnSave.setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								// Saves the captured loadedImage, the downloaded bitmap itself,
								// whatever zoom the view shows.
								ImageUtils.saveBitmapToGallery(EmDownLoadPicActivity.this, loadedImage);
							}
						});
						
						downloadPic.setOnClickListener(new View.OnClickListener()
						{
							
							@Override
							public void onClick(View v)
							{
								goBack();
							}
						});
					}
				});
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				findViewById(R.id.download_progress).setVisibility(View.GONE);
			}
		});
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnback:
			{
				goBack();
				break;
			}
		}
	}

	private void goBack()
	{
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false so touches on the back button still reach its click listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

}
