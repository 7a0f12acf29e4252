package com.em.mobile.discussion;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * As on a device, an activity's result goes back with its first finish(): a setResult after that
 * no longer changes what the caller gets (EmEditorActivity sets the old text again once it has
 * finished with the new one).
 */
@Implements(Activity.class)
public class ShadowResultAtFinish extends ShadowActivity {

	@Implementation
	@Override
	protected void setResult(int resultCode) {
		if (!isFinishing()) {
			super.setResult(resultCode);
		}
	}

	@Implementation
	@Override
	protected void setResult(int resultCode, Intent data) {
		if (!isFinishing()) {
			super.setResult(resultCode, data);
		}
	}
}
