package com.em.mobile.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.service.EmNetManager;
import com.umeng.fb.UMFeedbackService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Job 73: Me, "feedback" opens the feedback SDK's screen (the SDK stand-in has none, so the test
 * records the call); the text sent through the service's sendFeedBack (net263:im:feedback) is
 * stored by the stand-in.
 */
@Config(shadows = FeedbackTest.SdkCalls.class)
public class FeedbackTest extends JobTestBase {

	/** Records what the app asks of the feedback SDK. */
	@Implements(UMFeedbackService.class)
	public static class SdkCalls {
		static Context opened;

		@Implementation
		protected static void openUmengFeedbackSDK(Context context) {
			opened = context;
		}
	}

	@Test
	public void feedbackOpensSdkScreenAndReachesServer() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		host.runUntil(5000, () -> main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE) != null);
		Activity mine = main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE);
		mine.findViewById(R.id.ifeedback).performClick();
		assertSame("the SDK's feedback screen is opened from the Me page", mine, SdkCalls.opened);

		EmNetManager.getInstance().sendFeedBack("The <b>call</b> tab & more");
		host.runUntil(5000, () -> !server.store().feedback.isEmpty());
		assertArrayEquals(new String[] { "alice@corp.example", "The <b>call</b> tab & more" }, server.store().feedback.get(0));
	}
}
