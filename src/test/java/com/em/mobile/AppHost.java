package com.em.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part under Robolectric, as Android would on a device: it launches the
 * activities the app starts (keeping a back stack and handing results back), creates and starts
 * the services the app starts or binds, and runs the main looper while the app's own threads work
 * in real time. It holds nothing of the app's own logic.
 */
public class AppHost {

	static class Entry {
		ActivityController<? extends Activity> controller;
		int requestCode = -1;
	}

	public final Application app = RuntimeEnvironment.getApplication();
	final List<Entry> stack = new ArrayList<>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	public AppHost() {
		// The system context of the activity thread, which ActivityGroup's LocalActivityManager needs.
		Object thread = ReflectionHelpers.callStaticMethod(ActivityThread.class, "currentActivityThread");
		if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
			ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
		}
		for (String name : new String[] { "com.em.mobile.service.EmMobileService" }) {
			ServiceController<? extends Service> c = service(name, new Intent());
			IBinder binder = c.get().onBind(new Intent());
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name), binder);
		}
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		// as on a device, the public directories (Download, Pictures, ...) are on the external storage
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
	}

	/**
	 * The media provider's scanner, which Android asks for a content address of a file:// camera
	 * output of an app that targets a level below 30; the address opens that file.
	 */
	public static class MediaScanner extends ContentProvider {
		final List<String> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			if ("scan_file".equals(method)) {
				files.add(arg);
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			}
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File f = new File(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Launches the launcher activity, as the home screen would. */
	public Activity launch(Class<? extends Activity> launcher) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		push(intent, -1);
		pump();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> type) {
		Activity a = top();
		return type.isInstance(a) ? (T) a : null;
	}

	/** Runs the host for about ms milliseconds of real time, or until the condition holds. */
	public boolean runUntil(long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			if (done != null && done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return done != null && done.getAsBoolean();
	}

	public void run(long ms) {
		runUntil(ms, null);
	}

	/** One turn of the host: the looper, then the services and activities the app asked for. */
	public void pump() {
		for (int turn = 0; turn < 20; turn++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			boolean more = false;
			Intent i;
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				more = true;
				String name = i.getComponent().getClassName();
				ServiceController<? extends Service> c = services.get(name);
				if (c == null) {
					c = service(name, i);
				}
				c.withIntent(i).startCommand(0, 1);
			}
			while ((i = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
				if (c != null) {
					more = true;
					c.destroy();
				}
			}
			more |= download();
			Activity top = top();
			if (top != null) {
				ShadowActivity.IntentForResult r = shadowOf(top).getNextStartedActivityForResult();
				if (r != null) {
					more = true;
					push(r.intent, r.requestCode);
				}
			} else if ((i = shadowOf(app).getNextStartedActivity()) != null) {
				more = true;
				push(i, -1);
			}
			for (int k = stack.size() - 1; k >= 0; k--) {
				Entry e = stack.get(k);
				if (e.controller.get().isFinishing()) {
					more = true;
					finish(k);
				}
			}
			if (!more) {
				return;
			}
		}
	}

	int downloads;

	/**
	 * The system's download manager: fetches what the app asked for to its destination and tells
	 * the app when it is done. The external storage of a device ignores case, so the app finds its
	 * Download directory under "download" too.
	 */
	boolean download() {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		if (downloads == shadowOf(dm).getRequestCount()) {
			return false;
		}
		long id = downloads++;
		DownloadManager.Request r = shadowOf(dm).getRequest(id);
		File to = new File(shadowOf(r).getDestination().getPath());
		int status = DownloadManager.STATUS_FAILED;
		try {
			File dir = to.getParentFile();
			dir.mkdirs();
			File lower = new File(dir.getParentFile(), dir.getName().toLowerCase());
			if (!lower.exists()) {
				Files.createSymbolicLink(lower.toPath(), dir.toPath());
			}
			HttpResponse res = new DefaultHttpClient().execute(new HttpGet(shadowOf(r).getUri().toString()));
			try (InputStream in = res.getEntity().getContent()) {
				if (res.getStatusLine().getStatusCode() == 200) {
					Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
					status = DownloadManager.STATUS_SUCCESSFUL;
				}
			}
		} catch (IOException e) {
			// a failed download
		}
		shadowOf(r).setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		return true;
	}

	@SuppressWarnings("unchecked")
	ServiceController<? extends Service> service(String name, Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
			ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
			services.put(name, c);
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	void push(Intent intent, int requestCode) {
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		Class<? extends Activity> cls;
		try {
			cls = name == null ? null : (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			cls = null;
		}
		if (cls == null) {
			// Another app would take over (dialer, browser, camera, ...): recorded, not run.
			handedOver.add(intent);
			return;
		}
		Activity top = top();
		int mode = launchMode(cls);
		if (top != null && top.getClass() == cls && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| mode == ActivityInfo.LAUNCH_SINGLE_TOP || mode == ActivityInfo.LAUNCH_SINGLE_TASK)) {
			stack.get(stack.size() - 1).controller.newIntent(intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TASK) {
			for (int k = stack.size() - 1; k >= 0; k--) {
				if (stack.get(k).controller.get().getClass() == cls) {
					// finishing the ones above resumes this one
					while (stack.size() > k + 1) {
						finish(stack.size() - 1);
					}
					stack.get(k).controller.newIntent(intent);
					return;
				}
			}
		}
		if (top != null && !top.isFinishing()) {
			stack.get(stack.size() - 1).controller.pause().stop();
		}
		Entry e = new Entry();
		e.requestCode = requestCode;
		e.controller = Robolectric.buildActivity(cls, intent);
		stack.add(e);
		e.controller.setup();
	}

	int launchMode(Class<? extends Activity> cls) {
		try {
			return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
		} catch (Exception e) {
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	void finish(int k) {
		Entry e = stack.remove(k);
		Activity a = e.controller.get();
		boolean wasTop = k == stack.size();
		// as on a device: the finishing one pauses, the one below resumes, then the first stops
		try {
			e.controller.pause();
		} catch (RuntimeException ignored) {
			// an activity that finished inside onCreate has not been resumed
		}
		if (wasTop && !stack.isEmpty()) {
			Entry below = stack.get(stack.size() - 1);
			if (e.requestCode >= 0) {
				shadowOf(below.controller.get()).callOnActivityResult(e.requestCode,
						shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
			}
			below.controller.restart().resume();
		}
		try {
			e.controller.stop().destroy();
		} catch (RuntimeException ignored) {
			// as above
		}
	}

	/** Intents handed to other apps (dialer, browser, installer, ...). */
	public final List<Intent> handedOver = new ArrayList<>();

	/** Saves a picture of the screen on top. */
	public void screenshot(String path) throws Exception {
		View v = top().getWindow().getDecorView();
		int w = 480, h = 800;
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
