/*
 * Wraps the Universal Image Loader singleton with preset display options, so views can show images
 * by user id, file id or URL. getUrl turns ids into download URLs using a header-server host that
 * the constructor reads from user settings. Some load-failure callbacks read that host again. The
 * chat picture methods instead build URLs from a picture server, file id and uploader. Most
 * methods forward every loader event to a listener supplied by the caller. The class is a lazily
 * created singleton; clearing caches and dropping the instance are separate calls.
 */
package com.em.mobile.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.em.mobile.R;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.file.FileUpload;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageLoaderUtil {

	/**
	 * Set lazily by getInstance and cleared by destoryInstance.
	 */
	private static ImageLoaderUtil instance;
	private final String TAG=this.getClass().getSimpleName();

	/**
	 * Static, so a re-read in any failure callback changes the host for every later getUrl call.
	 */
	private static String mHeaderServer;

	/**
	 * Each option set here shows one drawable while loading, for an empty URI and on failure. It
	 * caches in both memory and disc and draws with corner radius 4.
	 */
	private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_default_avatar)
			.showImageForEmptyUri(R.drawable.icon_default_avatar)
			.showImageOnFail(R.drawable.icon_default_avatar).cacheInMemory(true)
			.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(4)).build();

	private DisplayImageOptions appImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_default_image)
			.showImageForEmptyUri(R.drawable.icon_default_image)
			.showImageOnFail(R.drawable.icon_default_image).cacheInMemory(true)
			.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(4)).build();

	/**
	 * Unlike the other sets, this one keeps bitmaps only on disc, not in memory, and shows a
	 * different drawable while loading than on failure.
	 */
	private DisplayImageOptions normalImageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.prompt_download_ing)
			.showImageForEmptyUri(R.drawable.prompt_download_fail)
			.showImageOnFail(R.drawable.prompt_download_fail).cacheInMemory(false)
			.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(4)).build();
	
	private DisplayImageOptions discussOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_discuss)
			.showImageForEmptyUri(R.drawable.icon_discuss)
			.showImageOnFail(R.drawable.icon_discuss).cacheInMemory(true)
			.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(4)).build();
	
	private DisplayImageOptions groupOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_avatar_group)
			.showImageForEmptyUri(R.drawable.icon_avatar_group)
			.showImageOnFail(R.drawable.icon_avatar_group).cacheInMemory(true)
			.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(4)).build();
	
	private DisplayImageOptions chatPicOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.chatpic)
			.showImageForEmptyUri(R.drawable.chatpicfail)
			.showImageOnFail(R.drawable.chatpicfail).cacheInMemory(true)
			.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(4)).build();

	private ImageLoaderUtil() {
		// Reads the host once when the instance is created, passing "img.example" as the default
		// argument.
		mHeaderServer = EmChatHistoryDbAdapter.getInstance().getUserSettings("header_server", "img.example");
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ImageLoaderUtil getInstance() {
		if (instance == null)
			instance = new ImageLoaderUtil();
		return instance;
	}

	/**
	 * A failure re-reads the header server, so that later getUrl calls pick up a changed setting;
	 * the failed view itself is not retried.
	 */
	public void displayAvatarImage(String uid, ImageView imageView) {
		ImageLoader.getInstance().displayImage(getUrl(uid), imageView,
				avatarOptions, new ImageLoadingListener() {	
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						Log.w(TAG, "image load failed : " + imageUri);
						mHeaderServer = EmChatHistoryDbAdapter.getInstance().getUserSettings("header_server", "img.example");
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					}
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

	/**
	 * The caller's listener is passed straight through, so a failure here does not refresh the
	 * header server.
	 */
	public void displayAvatarImage(String uid, ImageView imageView, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(getUrl(uid), imageView,
				avatarOptions, listener);
	}

	public void displayAppImage(String appId, ImageView imageView) {
		ImageLoader.getInstance().displayImage(getUrl(appId), imageView,
				appImageOptions);
	}

	/**
	 * The wrapper refreshes the header server before it forwards a failure. listener must be
	 * non-null, because every event dereferences it.
	 */
	public void displayAppImage(String appId, final ImageView imageView, final ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(getUrl(appId), imageView,
				appImageOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						listener.onLoadingStarted(imageUri, view);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						mHeaderServer = EmChatHistoryDbAdapter.getInstance().getUserSettings("header_server", "img.example");
						listener.onLoadingFailed(imageUri, view, failReason);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						listener.onLoadingComplete(imageUri, view, loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						listener.onLoadingCancelled(imageUri, view);
					}
				});;
	}

	/**
	 * path goes to the loader unchanged and uses the avatar options, so the avatar drawable shows
	 * while loading and on failure.
	 */
	public void displayLocalImage(String path, ImageView imageView) {
		ImageLoader.getInstance().displayImage(path, imageView,
				avatarOptions);
	}

	/**
	 * Only forwards events, so listener must be non-null.
	 */
	public void displayChatImageByUrl(final String url, final ImageView imageView, final ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(url, imageView,
				chatPicOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						listener.onLoadingStarted(imageUri, view);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						listener.onLoadingFailed(imageUri, view, failReason);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						listener.onLoadingComplete(imageUri, view, loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						listener.onLoadingCancelled(imageUri, view);
					}
				});
	}
	
	/**
	 * Uses the disc-only options; listener must be non-null.
	 */
	public void displayNormalImageByUrl(final String url, final ImageView imageView, final ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(url, imageView,
				normalImageOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						listener.onLoadingStarted(imageUri, view);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						listener.onLoadingFailed(imageUri, view, failReason);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						listener.onLoadingComplete(imageUri, view, loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						listener.onLoadingCancelled(imageUri, view);
					}
				});
	}

	/**
	 * The empty URI makes the loader show the options' empty-URI drawable directly, without a
	 * network load.
	 */
	public void displayDiscussAvatar(ImageView imageView) {
		ImageLoader.getInstance().displayImage("", imageView, discussOptions);
	}

	public void displayGroupAvatar(ImageView imageView) {
		ImageLoader.getInstance().displayImage("", imageView, groupOptions);	
	}

	/**
	 * Builds a thumbnail URL for a chat picture. If picServer is empty, it reports a failure
	 * synchronously with a null URI and null reason, sets the fail drawable and returns.
	 * imageListener and uploader must be non-null.
	 */
	public void displayChatImageSmall(ImageView img,
			String picServer, String id, String uploader,
			final ImageLoadingListener imageListener) {		
		if(TextUtils.isEmpty(picServer)){
			imageListener.onLoadingFailed(null, img, null);
			img.setImageResource(R.drawable.chatpicfail);
			Log.d(TAG,"picserver is null");
			return;
		}
		int index = uploader.indexOf("::");
		if(index >0){
			uploader = uploader.substring(index+2);
		}
		Log.d(TAG, "download chat image id : " + id);
		if(uploader.contains("@chat.example")){
			uploader = uploader.substring(0, uploader.indexOf("@chat.example"));
		}
		if(!picServer.contains(":"))
			picServer = picServer + ":" + IndividualSetting.getOfflineServerPort();        
        // replaceAll runs over the whole assembled URL, so every "#" is sent as "%23" instead of
        // starting a URL fragment.
        String imageUrl= new StringBuffer(FileUpload.getDownloadServerUrl(id,picServer)).append("&uploader=").append(
                uploader).append("&suffix=jpeg").append("&small=true").toString().replaceAll("#", "%23");
	
		ImageLoader.getInstance().displayImage(imageUrl,
				img, chatPicOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						imageListener.onLoadingStarted(imageUri, view);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						imageListener.onLoadingFailed(imageUri, view, failReason);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imageListener.onLoadingComplete(imageUri, view, loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						imageListener.onLoadingCancelled(imageUri, view);
					}
				});
	}

	/**
	 * Works like displayChatImageSmall, except that it requests small=false, does not strip a "::"
	 * prefix from uploader, and leaves the view's image untouched when picServer is empty.
	 */
	public void displayChatImageBig(ImageView img,
			String picServer, String id, String uploader,
			final ImageLoadingListener imageListener) {		
		if(TextUtils.isEmpty(picServer)){
			imageListener.onLoadingFailed(null, img, null);
			Log.d(TAG,"picserver is null");
			return;
		}
		Log.d(TAG, "download chat image id : " + id);
		if(uploader.contains("@chat.example")){
			uploader = uploader.substring(0, uploader.indexOf("@chat.example"));
		}
        if(!picServer.contains(":"))
			picServer = picServer + ":" + IndividualSetting.getOfflineServerPort();        
        String imageUrl= new StringBuffer(FileUpload.getDownloadServerUrl(id,picServer)).append("&uploader=").append(
                uploader).append("&suffix=jpeg").append("&small=false").toString().replaceAll("#", "%23");
	
		ImageLoader.getInstance().displayImage(imageUrl,
				img, chatPicOptions, new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						imageListener.onLoadingStarted(imageUri, view);
					}
					
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						imageListener.onLoadingFailed(imageUri, view, failReason);
					}
					
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						imageListener.onLoadingComplete(imageUri, view, loadedImage);
					}
					
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						imageListener.onLoadingCancelled(imageUri, view);
					}
				});
	}
	
	/**
	 * Removes only entries keyed by exactly this URI, so pass the same string that was displayed,
	 * for example the result of getUrl.
	 */
	public void clearCacheFile(String uri) {
		DiscCacheUtil
				.removeFromCache(uri, ImageLoader.getInstance().getDiscCache());
		MemoryCacheUtil.removeFromCache(uri, ImageLoader.getInstance()
				.getMemoryCache());
	}

	public void clearAllCache() {
		ImageLoader.getInstance().clearDiscCache();
        ImageLoader.getInstance().clearMemoryCache();
	}
	
	/**
	 * Only clears the static reference. The next getInstance builds a new object and reads the
	 * header server again.
	 */
	public void destoryInstance(){
		instance = null;
	}
	
	public String getUrl(String uid) {
		if (TextUtils.isEmpty(uid))
			return ""; 
		String usr = uid.replace('#', '@');
		int index = usr.indexOf("@chat.example");
		if(-1 != index)
			usr = usr.substring(0,
					index);
		return String.format(
				"http://%s/img/ImageDownload?usr=%s&w=140&h=140", mHeaderServer,
				usr);
	}
}
