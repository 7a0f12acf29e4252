package com.em.mobile.util;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Conference member avatars by jid, shared by the conference member lists.
 */
public class ConferenceCacheUtils {

	public static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
}
