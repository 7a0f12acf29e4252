package com.em.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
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
