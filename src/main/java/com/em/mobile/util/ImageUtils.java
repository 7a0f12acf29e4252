/*
 * Android bitmap helpers for a chat client. They round and grey avatars, keep contact head images
 * on external storage, download and cache message pictures, and scale, compress and save images.
 * Head images live in a per-user head directory, and each file is named by the MD5 of the
 * signed-in user id plus the contact jid. saveVCardAvator writes the bytes through
 * saveVCardHeadImage and evicts that jid from both static soft-reference maps. loadVCardCache and
 * loadVCardCacheToBackground then read the file through loadVCardHeadImage, apply a corner effect
 * chosen by the resource id, and cache the result under the jid. drawableCache is shared by jid
 * keys and by the file-name keys of loadBitmapDrawable.
 */
package com.em.mobile.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.bean.VCardCache;
import com.em.mobile.bean.VCardView;
import com.em.mobile.service.EmNetManager;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageUtils {


    /**
     * Log tag used by saveBitmapToGallery and refreshGallery.
     */
    private static final String TAG = "ImageUtils";
    /**
     * 头像Bitmap缓存
     */
    private static HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Drawable缓存
     */
    private static HashMap<String, SoftReference<Drawable>> drawableCache = new HashMap<String, SoftReference<Drawable>>();

    /**
     * 生成灰度的圆角图片
     *
     * @param bitmap
     *          原始图片
     * @return 效果图片
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {

        // The output has the same size as the source. ARGB_8888 keeps an alpha channel, so the
        // corners outside the rounded mask stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 5.0f;

        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent so that only the mask drawn next has alpha.
        canvas.drawARGB(0, 0, 0, 0);

        // Saturation 0 gives a greyscale filter. The filter stays on the paint, so it also applies
        // to the drawBitmap below, and the whole avatar comes out grey.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        paint.setColor(0xFFFF0000);
        // The mask colour never shows. Under SRC_IN only its alpha matters, as the source pixels
        // replace it.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the destination already has alpha. The bitmap
        // therefore appears only inside the rounded rectangle, with corners cut at the 5-pixel
        // radius.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * 生成效果图片的圆角
     *
     * @param bitmap
     *          原始图片
     * @return 效果图片
     */
    public static Bitmap effectRoundedCorner(Bitmap bitmap) {
        // Uses a default radius of 5 pixels, the same radius as the greyscale variant, but keeps
        // the original colours.
        return effectRoundedCorner(bitmap, 5.0f);
    }

    /**
     * 生成效果图片的圆角
     *
     * @param bitmap
     *          原始图片
     * @param roundPx
     *          圆角大小
     * @return 效果图片
     */
    public static Bitmap effectRoundedCorner(Bitmap bitmap, float roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        // Only the alpha of this opaque colour matters to the SRC_IN draw that follows. The grey
        // itself is replaced by the bitmap.
        paint.setColor(0xff424242);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * 将Bitmap保存为JPEG文件
     *
     * @param dirPath
     *          文件存储目录
     * @param fileName
     *          文件名
     * @param bitmap
     *          Bitmap对象
     */
    public static void saveBitmap(String dirPath, String fileName, Bitmap bitmap) {
        // A null or empty fileName writes nothing and reports nothing.
        if (fileName != null && fileName.length() > 0) {
            try {
                File dir = new File(dirPath);
                // The mkdirs result is not checked. If the directory cannot be made, createNewFile
                // throws and the catch below absorbs the error.
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(dirPath, fileName);
                // Any existing file of the same name is replaced, not appended to.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                FileOutputStream out = new FileOutputStream(file);
                try {
                    // Quality 100 is the best JPEG setting. JPEG has no alpha channel, so
                    // transparent pixels such as rounded corners do not survive.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从本地加载BitmapDrawable
     *
     * @param dirPath
     *           BitmapDrawable保存所在目录
     * @param fileName
     *           BitmapDrawable的文件名
     * @return BitmapDrawable
     */
    public static Drawable loadBitmapDrawable(String dirPath, String fileName) {
        Drawable drawable = null;
        // The cache key is fileName alone, not dirPath, so equal names in different directories
        // share one entry. A cleared soft reference yields null here, and that triggers a reload
        // from disk.
        if (drawableCache.containsKey(fileName)) {
            drawable = drawableCache.get(fileName).get();
        }

        if (drawable == null) {
            if (fileName != null && fileName.length() > 0) {
                try {
                    // The path is plain concatenation, so dirPath must end with a separator, as
                    // loadMessagePicture's directory does. When createFromPath returns null, a
                    // reference to null is cached; it reads back as null, so the next call tries
                    // the file again.
                    drawable = Drawable.createFromPath(dirPath + fileName);
                    drawableCache.put(fileName, new SoftReference<Drawable>(drawable));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }

    /**
     * Returns the raw bytes of the cached head image for jid, wrapped with an empty second field.
     * It returns null when no file exists. It creates the head directory as a side effect, and
     * read errors propagate to the caller.
     */
    public static VCardCache getVCardHeadImage(String jid) throws Exception {
        final String myName = EmApplication.getInstance().getUserId_2();
        final String headName = MD5.encryptStr(myName + jid);
        // The directory name is the user id up to its last '@', with '#' turned into '@'. For
        // example, "ann#corp@host" becomes "ann@corp". An id without '@' makes substring throw.
        String file = myName.substring(0, myName.lastIndexOf("@")).replace("#", "@");
        File cache = new File(Environment.getExternalStorageDirectory(), ".263EM/" + file + "/head");
        if (!cache.exists()) {
            cache.mkdirs();
        }
        File oldFile = new File(cache, headName + ".png");
        if (!oldFile.exists()) {
            return null;
        }
        InputStream is = new FileInputStream(oldFile);
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {
            // Copies the file in 1024-byte chunks until read returns -1. The stream is closed even
            // if a read fails.
            while ((len = is.read(buffer)) > -1) {
                outstream.write(buffer, 0, len);
            }
        } finally {
            is.close();
        }
        byte[] imgData = outstream.toByteArray();
        return new VCardCache(imgData, "");
    }


    /**
     * 从相应联系人缓存加载头像
     *
     */
    public static Bitmap loadVCardHeadImage(String jid) {
        // Builds the same path as getVCardHeadImage and decodes the whole file at full size. It
        // returns null when the file is missing or cannot be decoded, and it does not create the
        // directory.
        Bitmap dd = null;
        final String myName = EmApplication.getInstance().getUserId_2();
        String file = myName.substring(0, myName.lastIndexOf("@")).replace("#", "@");
        File cache = new File(Environment.getExternalStorageDirectory(), ".263EM/" + file + "/head");
        String fileName = MD5.encryptStr(myName + jid);
        dd = BitmapFactory.decodeFile(cache + "/" + fileName+ ".png");
        return dd;
    }

    /**
     * 存储TA的头像
     *
     * @param cacheDir
     * @param myName
     * @param jid
     * @param imgData
     */
    public static void saveVCardHeadImage(File cacheDir, String myName, String jid, byte[] imgData) {
        // Null or empty data returns early, so an existing image is kept rather than truncated.
        if (imgData == null || imgData.length == 0) {
            return;
        }

        // The file name depends on myName as well as jid. Loaders find the file only if they pass
        // the same user id, which is getUserId_2 in this class.
        String headName = MD5.encryptStr(myName + jid);

        // 定义头像缓存目录
        File cache = cacheDir;
        // 定义缓存头像文件
        File oldFile = new File(cache, headName + ".png");

        OutputStream os = null;
        try {
            // FileOutputStream truncates any older image. cacheDir must already exist;
            // saveVCardAvator creates it before calling here.
            os = new FileOutputStream(oldFile);
            os.write(imgData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 缓存TA的头像到SD卡
     *
     *
     * @param jid
     * @param imgData
     */
    public static void saveVCardAvator(String jid, byte[] imgData) {

        // With no data, nothing is written and both caches keep their entries.
        if (imgData != null && imgData.length > 0) {
            final String myName = EmApplication.getInstance().getUserId_2();
            String file = myName.substring(0, myName.lastIndexOf("@")).replace("#", "@");
            File cacheDir = new File(Environment.getExternalStorageDirectory(), ".263EM/"
                    + file + "/head");

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            saveVCardHeadImage(cacheDir, myName, jid, imgData);

            // 删除缓存
            bitmapCache.remove(jid);
            // Evicting the jid from both maps forces the next loadVCardCache or
            // loadVCardCacheToBackground to decode the new file rather than serve a stale soft
            // reference.
            drawableCache.remove(jid);

        }
    }

    /**
     * 装载TA对应联系人的头像, 在线显示激活头像,离线加入遮罩效果
     *
     * @param jid
     * @param imageView
     * @param downSize
     */
    public static void loadVCardCache(String jid, ImageView imageView, int downSize) {

        if (imageView == null) {
            return;
        }

        // The service account always shows the fixed install icon and skips the caches. jid must
        // not be null, because equals is called on it.
        if (jid.equals(EmMainActivity.serviceJid)) {
            loadBlank(imageView, R.drawable.installicon);
            return;
        }

        // 从缓存中获取头像
        Bitmap dd = null;
        // Any entry found is used as is. A reference the collector has cleared gives null and
        // falls through to the disk load.
        if (bitmapCache.containsKey(jid)) {
            dd = bitmapCache.get(jid).get();
        }

        // 如果缓存中无头像则从SD卡中加载头像
        if (dd == null) {
            // flag becomes true only for the two known resource ids. Any other downSize decodes
            // the file, discards it and shows the downSize drawable uncached.
            boolean flag = false;// 标示是否需要将其加载到缓存内
            Bitmap bb = null;
            try {
                bb = loadVCardHeadImage(jid);
                if (bb != null) { // 如果可以找到头像, 处理后加载到缓存
                    // 进行圆角展示
                    if (downSize == R.drawable.contact_list_item_offline) {
                        dd = getRoundedCornerBitmap(bb);
                        flag = true;
                    } else if (downSize == R.drawable.photo_main) {
                        dd = effectRoundedCorner(bb);
                        flag = true;
                    }

                }
            } catch (OutOfMemoryError e) {
                Log.e("loadVCardCache", e.toString());
                System.gc();
                System.runFinalization();
            }
            // Each effect method draws into a new bitmap, so the decoded source is no longer
            // needed and is freed at once.
            if (bb != null && !bb.isRecycled()) {
                bb.recycle();
            }
            if (flag) {
                bitmapCache.put(jid, new SoftReference<Bitmap>(dd));
            }
        }
        // 如果SD卡中也没有头像则使用默认图片
        if (dd != null) {
            imageView.setImageBitmap(dd);
        } else {
            // downSize serves both as the effect selector and as the fallback drawable resource
            // id.
            imageView.setImageDrawable(imageView.getResources().getDrawable(downSize));
        }

    }

    /**
     * 用于主视图背景
     *
     * @param jid
     * @param imageView
     * @param downSize
     */
    public static void loadVCardCacheToBackground(String jid, ImageView imageView, int downSize) {
        if (imageView == null) {
            return;
        }
        Drawable dd = null;
        // This variant caches BitmapDrawables in drawableCache under the jid, separate from the
        // Bitmap entries of loadVCardCache.
        if (drawableCache.containsKey(jid)) {
            dd = drawableCache.get(jid).get();
        }
        // 如果缓存中无头像则从SD卡中加载头像
        if (dd == null) {

            boolean flag = false;// 标示是否需要将其加载到缓存内
            Bitmap bb = null;
            Bitmap c = loadVCardHeadImage(jid);
            if (c != null) { // 如果可以找到头像, 处理后加载到缓存
                // 进行圆角展示
                if (downSize == R.drawable.contact_list_item_offline) {
                    bb = getRoundedCornerBitmap(c);
                    flag = true;
                } else if (downSize == R.drawable.photo_main) {
                    bb = effectRoundedCorner(c);
                    flag = true;
                }
                // The decoded source is freed once the effect copy exists, or straight away when
                // downSize matches neither resource.
                if (c != null && !c.isRecycled()) {
                    c.recycle();
                    c = null;
                }
            }
            // 使用预存策略
            if (flag) {
                dd = new BitmapDrawable(bb);
                drawableCache.put(jid, new SoftReference<Drawable>(dd));
            }
        }
        // 如果SD卡中也没有头像则使用默认图片
        if (dd != null) {
            // Applies the image as the view background, not its src, so it can sit behind other
            // content.
            imageView.setBackgroundDrawable(dd);
        } else {
            imageView.setBackgroundDrawable(imageView.getContext().getResources()
                    .getDrawable(downSize));
        }

    }

    /**
     * 使用默认空白头像覆盖显示
     *
     * @param imageView
     * @param downSize
     */
    public static void loadBlank(ImageView imageView, int downSize) {

        if (imageView == null) {
            return;
        }
        // Replaces any avatar with the plain resource and does nothing for a null view.
        imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(downSize));
    }

    /**
     * 图片压缩
     *
     * @param uri
     * @param MAX_PIC_SIZE
     * @param cr
     * @return
     */
    public static Bitmap GetBitmapBySize(Uri uri, int MAX_PIC_SIZE, ContentResolver cr) {
        // Decoding happens in two passes. The first reads only the dimensions, and the second
        // decodes with a sample size chosen from them.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        int s = 1;

        // 获取原大小;
        InputStream in = null;
        try {
            in = cr.openInputStream(uri);
            // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
            // are filled in.
            BitmapFactory.decodeStream(in, null, opts);
        } catch (Exception e) {
            Log.e("GetBitmapBySize(" + uri + "," + MAX_PIC_SIZE + ")", e.toString());
            return null;
        } finally {
            closeQuietly(in);
        }

        /**
         * 判断目标大小，如果超过指定的目标大小（MAX_PIC_SIZE）按比例进行缩放
         */
        if (opts.outWidth > MAX_PIC_SIZE && opts.outWidth >= opts.outHeight) {
            s = (int) Math.round(opts.outWidth / MAX_PIC_SIZE + 0.5);
        } else if (opts.outHeight > MAX_PIC_SIZE && opts.outHeight > opts.outWidth) {
            s = (int) Math.round(opts.outHeight / MAX_PIC_SIZE + 0.5);
        } else {
            s = 1;
        }
        // Dropping the bounds-only options ensures the second decode does not run with
        // inJustDecodeBounds still set.
        opts = null;

        Bitmap bp = null;
        try {
            in = cr.openInputStream(uri);
            if (s > 1) {
                opts = new BitmapFactory.Options();
                opts.inSampleSize = s;
                bp = BitmapFactory.decodeStream(in, null, opts);
            } else {
                bp = BitmapFactory.decodeStream(in);
            }

        } catch (Exception e) {
            Log.e("GetBitmapBySize(" + uri + "," + MAX_PIC_SIZE + ")", e.toString());
            return null;
        } finally {
            closeQuietly(in);
        }
        return bp;
    }

    /**
     * Closes the stream if one was opened. A close failure is only printed, so callers in finally
     * blocks never throw from here.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置VCardView元素
     *
     * @param vCardView
     */
    protected static void SetVCardView(VCardView vCardView) {
        if (vCardView == null) {
            return;
        }

        // Online contacts get the coloured rounded avatar and offline contacts the greyscale one.
        // The resource id also decides the fallback image.
        if (vCardView.isOnline) {
            loadVCardCache(vCardView.jid, vCardView.headView,
                    R.drawable.photo_main);
        } else {
            loadVCardCache(vCardView.jid, vCardView.headView,
                    R.drawable.contact_list_item_offline);
        }

        if (vCardView.signView != null) {
            // The signature line shows the vcard description, or is cleared when no vcard is
            // present.
            if (vCardView.vcard != null) {
                vCardView.signView.setText(vCardView.vcard.getDescription());
            } else {
                vCardView.signView.setText("");
            }
        }

    }

    /**
     * 设置空白View
     *
     * @param vCardView
     */
    protected static void SetBlankView(VCardView vCardView) {

        if (vCardView == null) {
            return;
        }

        // Shows the default online or offline resource without touching the caches or the disk.
        if (vCardView.isOnline) {
            loadBlank(vCardView.headView, R.drawable.photo_main);
        } else {
            loadBlank(vCardView.headView,
                    R.drawable.contact_list_item_offline);
        }
        if (vCardView.signView != null) {
            vCardView.signView.setText("");
        }

    }

    /**
     * Ignores null and already recycled bitmaps, so it can be called more than once on the same
     * bitmap.
     */
    public static void recycleOldBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * 装载图片消息
     *
     * @param imageView
     * @param loadingProgressBar
     * @param url
     * @param parts
     * @param defautResId
     */
    public static void loadMessagePicture(final ImageView imageView, final ProgressBar loadingProgressBar, final String url, final String parts, final int defautResId) {
        // The uploader is the part of url before its first '@'. The downloader is the signed-in
        // user's name, found the same way.
        final String upLoader = ObtainJID(url);
        final String downLoader = ObtainJID(EmApplication.getInstance().getUserId_2());

        // The directory ends with '/', as loadBitmapDrawable's concatenation needs. Unlike the
        // head-image paths, this is a fixed absolute mount path.
        String cache = "/mnt/sdcard/.263EM/" + downLoader.replace('#', '@') + "/images/";
        // The defautResId is part of the file name, so the same parts with different default ids
        // are cached as separate files.
        String fileName = parts + "#" + String.valueOf(defautResId) + ".jpg";
        Drawable downloadBitmap = loadBitmapDrawable(cache, fileName);
        Log.i("loadMessagePicture", "picSavePath=" + cache + ";fileName=" + fileName);
        // On a cache hit the image shows at once and the progress bar is hidden. No network work
        // happens.
        if (downloadBitmap != null) {
            imageView.setImageDrawable(downloadBitmap);
            loadingProgressBar.setVisibility(View.GONE);
            Log.i("loadMessagePicture", "bitmap != null");
        } else {
            // On a miss the download runs as a task on the shared thread pool, leaving the
            // progress bar visible until it finishes.
            Runnable run = new Runnable() {

                @Override
                public void run() {
                    final Bitmap dc = EmNetManager.downloadPic("http://pic.app.example/fileupload/uploadpic.do", parts, upLoader, downLoader, defautResId);
                    Log.i("loadMessagePicture", "downloadPic");
                    // A null download leaves the view and progress bar unchanged, and nothing is
                    // saved.
                    if (dc != null) {
                        // The downloaded bitmap is written to disk and freed. The view is filled
                        // by decoding the saved file, not from dc.
                        saveBitmap(cache, fileName, dc);
                        recycleOldBitmap(dc);
                        Log.i("loadMessagePicture", "saveBitmap");
                        // getHandler is null when the view is not attached to a window. In that
                        // case the file is still saved, but the view is not updated.
                        if (imageView != null && imageView.getHandler() != null) {
                            imageView.getHandler().post(new Runnable() {

                                @Override
                                public void run() {

                                    loadingProgressBar.setVisibility(View.GONE);
                                    // Runs on the view's thread. A drawableCache entry for this
                                    // name that was cleared or cached as null reads as null, so
                                    // the just-saved file is loaded.
                                    Drawable downloadBitmap = loadBitmapDrawable(cache, fileName);
                                    imageView.setImageDrawable(downloadBitmap);
                                    Log.i("loadMessagePicture", "post message");
                                }
                            });
                        }
                    }

                }
            };
            ThreadPoolManager.getInstance().addTask(run);
        }
    }

    /**
     * Returns the text before the first '@', or the whole string when it has none. For example,
     * "bob@host" gives "bob". An empty string and "@" both return null, since "@".split("@") is
     * empty. A null s throws.
     */
    public static String ObtainJID(String s) {
        if (s.length() > 0) {
            String[] ss = s.split("@");
            if (ss.length > 0)
                return ss[0];
        }
        return null;
    }

    /**
     * Produces the same greyscale, 5-pixel rounded result as getRoundedCornerBitmap. Here the mask
     * is drawn with the paint's default colour; only its alpha counts.
     */
    public static Bitmap drawAhade(Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 5.0f;

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * 将drawable转换成bitmap
     *
     * @param drawable
     * @return
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Uses the intrinsic size. Drawables without one report -1, which createBitmap rejects.
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        // Opaque drawables need no alpha, so RGB_565 is used, at 2 bytes per pixel instead of 4.
        Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Config.ARGB_8888 :
                Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);

        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, or the drawable renders into its previous or empty
        // bounds.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }


    /**
     * 清除缓存
     */
    public static void clearPics() {
        String userId = EmApplication.getInstance().getUserId_2();
        String file = userId.substring(0, userId.lastIndexOf("@")).replace("#", "@");
        // Clears the per-user images directory filled by loadMessagePicture. The head-image
        // directory is left alone.
        File headFile = new File(Environment.getExternalStorageDirectory(), ".263EM/" + file + "/images");
        if (!headFile.exists() || !headFile.isDirectory()) {
            return;
        }
        for (File file2 : headFile.listFiles()) {
            // Only plain files directly inside the directory are deleted. Subdirectories and their
            // contents stay.
            if (file2.isFile()) {
                file2.delete();
            }
        }

    }


    /**
     * 等比压缩图片 maxValue 单位kb
     *
     * @param bitmap
     * @param maxValue
     * @param srcFormat
     * @return
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, int maxValue, Bitmap.CompressFormat srcFormat) {
        // maxValue is in kilobytes. Zero disables the limit and compresses once at quality 100.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        final int normal = 1024; // 单位值
        maxValue = maxValue * normal;
        if (maxValue != 0) {
            int i = 100;
            int j = 0;
            // Tries up to four qualities: 100, 80, 64, then 51 from (int)51.2. It stops at the
            // first result within the limit. If even quality 51 is too large, that larger result
            // is returned anyway.
            do {
                // reset discards the previous attempt, so the stream holds only the latest
                // encoding.
                os.reset();
                bitmap.compress(srcFormat, i, os);
                j++;
                i = (int) (i * 0.8);
            } while (os.size() > maxValue && j < 4);
        } else {
            bitmap.compress(srcFormat, 100, os);
        }
        return os.toByteArray();
    }

    /**
     * 转化URI为绝对路径
     *
     * @param context
     * @param uri
     * @return
     */

    public static String getRealPath(Context context, String uri) {
        String filePath = null;

        // A file URI has its scheme prefix cropped off to leave the path. A content URI is looked
        // up in the media store. Any other scheme returns null.
        if (ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.FILE) {
            filePath = ImageDownloader.Scheme.FILE.crop(uri);
        } else if (ImageDownloader.Scheme.ofUri(uri) == ImageDownloader.Scheme.CONTENT) {
            String[] proj = {MediaStore.Images.Media.DATA};
            // 好像是android多媒体数据库的封装接口，具体的看Android文档

            @SuppressWarnings("deprecation")
            Cursor cursor = ((Activity) context).managedQuery(Uri.parse(uri.toString()), proj, null, null, null);
            // 按我个人理解 这个是获得用户选择的图片的索引值
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                }

                // Reads the DATA column of the first row as the file path. It can be null if the
                // provider stores none.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // 最后根据索引值获取图片路径
                    filePath = cursor.getString(column_index);
                }
            }
        }
        return filePath;
    }

    //以宽720px 或者高720px，用于展示图片

    public static Bitmap getBitmap(String filePath, int width, int height) {
        // Reads the EXIF orientation. Only the three rotation codes give a non-zero angle;
        // mirrored codes, or an IOException, leave the image unrotated.
        int angle = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int rotation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    angle = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // The sample size comes from calculateInSampleSize. A second decode with bounds-only
        // turned off then allocates the reduced bitmap.
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        System.gc();
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        if (angle > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            // Builds a rotated copy through the matrix. The unrotated bitmap is freed only when a
            // copy was returned.
            Bitmap rotateMap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
            if (rotateMap != null) {
                bitmap.recycle();
                bitmap = rotateMap;
            }
        }

        return bitmap;
    }


    /**
     * Scales by the shorter side once that side exceeds 720. For example, a portrait image 1080
     * wide with width 720 gives round(1.5) = 2. Images whose shorter side is 720 or less return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int height1 = options.outHeight;
        int width1 = options.outWidth;
        // For portrait images the width is the shorter side, so it is divided by the requested
        // width. Landscape and square images divide height by the requested height.
        if (height1 > width1) {
            if (width1 > 720) {
                return Math.round((float) width1 / width);
            }
        } else if (height1 < width1) {
            if (height1 > 720) {
                return Math.round((float) height1 / height);
            }
        } else {
            if (height1 > 720) {
                return Math.round((float) height1 / height);
            }
        }
        return 1;
    }


    public static File saveLocalImage(String path, Bitmap bitmap, int maxValue, Bitmap.CompressFormat srcFormat) {
        // Compresses first, so the written bytes already fit the maxValue kilobyte limit where
        // four quality steps allow.
        byte[] datas = bitmapToBytes(bitmap, maxValue, srcFormat); // 取得byte数组
        try {
            File file = new File(path);
            // The parent directory must already exist. createNewFile does not make it, and the
            // FileOutputStream truncates any existing file.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);

            try {
                fos.write(datas);
            } finally {
                fos.close();
            }
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null on any I/O failure, which saveBitmapToGallery turns into the failure toast.
        return null;
    }

    /**
     * 保存图片并通知媒体库更新
     * @param context
     * @param bitmap
     */

    public static void saveBitmapToGallery(Context context, Bitmap bitmap) {
        // Uses the shared public Pictures directory. mkdir creates only its last level.
        File dirFile = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!dirFile.exists()) {
            dirFile.mkdir();
        }
        /**
         * 保存格式都用默认格式JPEG，文件名为当前时间
         */
        StringBuffer sb = new StringBuffer(dirFile.getAbsolutePath());
        sb.append("/");
        // The name is the current time in milliseconds, so saves in different milliseconds do not
        // collide.
        sb.append(System.currentTimeMillis());
        sb.append(".jpg");
        String fullPath = sb.toString();
        Log.d(TAG, "save image to : " + fullPath);


        File pictureFile = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            // Saves as JPEG capped near 256 KB. A null or recycled bitmap skips the save and
            // reports failure.
            pictureFile = ImageUtils.saveLocalImage(fullPath, bitmap, 256, Bitmap.CompressFormat.JPEG);
        }
        if (pictureFile != null) {
            ToastUtil.getInstance(context).makeText(R.string.save_picture_success);
            // A media scan makes the new file visible to gallery apps without waiting for a full
            // rescan.
            refreshGallery(context, pictureFile);
        } else {
            ToastUtil.getInstance(context).makeText(R.string.save_picture_fail);
        }
    }

    public static void refreshGallery(Context context, File file) {
        // The scan is asynchronous. The listener only logs the resulting content URI, and nothing
        // waits for it.
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "Image scan finish, url : " + uri);
                    }
                });
    }

    /**
     * Scales so the shorter side is 85dp. It then crops a tall result from the top to 142dp high,
     * or a wide one from the centre to 142dp wide.
     */
    public static Bitmap picHandler(Context context,Bitmap bitmap){
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        //为了保证呈现出来的图片比较清晰我先将图片放大
        float v;
        // Suppose 85dp is 255px and 142dp is 426px. A 300 wide by 900 high bitmap scales by 0.85
        // to 255x765, and the top 426 rows are kept.
        if (height>=width){
            v = DensityUtil.dip2px(context,85.0f)/(float)width;
        }else {
            v = DensityUtil.dip2px(context,85.0f)/(float)height;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(v,v);
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap,0,0,width,height,matrix,true);
        //然后将超过142dp的部分裁掉
        Bitmap bitmap3;
        if (bitmap2.getHeight()>DensityUtil.dip2px(context,142.0f)){
            bitmap3 = Bitmap.createBitmap(bitmap2,0,0,bitmap2.getWidth(),DensityUtil.dip2px(context,142.0f));
        }else if (bitmap2.getWidth()>DensityUtil.dip2px(context,142.0f)){
            bitmap3 = Bitmap.createBitmap(bitmap2,bitmap2.getWidth()/2-DensityUtil.dip2px(context,142.0f)/2,0,DensityUtil.dip2px(context,142.0f),bitmap2.getHeight());
        }else {
            // When neither side exceeds 142dp, the scaled bitmap is returned uncropped.
            bitmap3 = bitmap2;
        }
        return bitmap3;
    }

}
