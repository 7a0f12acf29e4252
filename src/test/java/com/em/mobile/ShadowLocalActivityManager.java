/*
 * Stands in for LocalActivityManager under Robolectric: each id maps to one page controller,
 * created once and kept in insertion order, and current tracks the page last started. Starting
 * another page pauses the shown one, dispatch calls go to current, and destroy tears down every
 * page and empties the map.
 */
package com.em.mobile;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of ActivityGroup, which Robolectric's activity thread cannot run: the tab pages
 * that an ActivityGroup starts are created, resumed and paused as a device would do it.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	/**
	 * Keyed by the id given to startActivity; a repeated id reuses its page.
	 */
	private final Map<String, ActivityController<? extends Activity>> pages = new LinkedHashMap<>();
	private ActivityController<? extends Activity> current;

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> c = pages.get(id);
		// Pause only on a switch to another page, so starting the shown page again does not pause
		// it.
		if (current != null && current != c) {
			current.pause();
		}
		if (c == null) {
			try {
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			pages.put(id, c);
		} else {
			// A page already built gets the new intent only with FLAG_ACTIVITY_SINGLE_TOP;
			// otherwise it keeps its first one.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
				c.newIntent(intent);
			}
			// Only a page coming back from pause is resumed; the current one already is.
			if (c != current) {
				c.resume();
			}
		}
		current = c;
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = pages.get(id);
		return c == null ? null : c.get();
	}

	@Implementation
	protected void dispatchResume() {
		if (current != null) {
			current.resume();
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		if (current != null) {
			current.pause();
		}
	}

	@Implementation
	protected void dispatchStop() {
		if (current != null) {
			current.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> c : pages.values()) {
			try {
				// A page that never resumed may throw here; the catch lets the others still be
				// destroyed.
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// a page that was not running
			}
		}
		pages.clear();
		current = null;
	}
}
