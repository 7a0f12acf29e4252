/*
 * Image-loader callback that shows a loaded avatar in grey in the given row holder. Only
 * onLoadingComplete acts; the other callbacks do nothing.
 */
package com.em.mobile.util;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

class GrayscaleImageLoadingListener implements ImageLoadingListener {
	
	final EmGroupMemberAdapter adapter;
	 final EmGroupMemberAdapter.ViewHolder_Department_Person holder;
	 

	GrayscaleImageLoadingListener(EmGroupMemberAdapter adapter, EmGroupMemberAdapter.ViewHolder_Department_Person holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {

	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		BitmapDrawable bd = new BitmapDrawable(loadedImage);
		// mutate gives this drawable its own state, so the colour filter cannot reach other
		// drawables sharing that state; saturation 0 then turns each pixel to its grey value.
		bd.mutate();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		bd.setColorFilter(new ColorMatrixColorFilter(cm));
		holder.departmentphotoImage.setImageDrawable(bd);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {

	}
}
