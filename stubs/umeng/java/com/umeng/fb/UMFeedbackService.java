// Stands in for the Umeng feedback SDK (not served by any registry; written from the app's callers).
// Opening it shows the stand-in conversation screen (ui.FeedbackConversation); no replies are ever notified.
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

import com.umeng.fb.ui.FeedbackConversation;

public class UMFeedbackService {

	private static boolean goBackButtonVisible;

	private UMFeedbackService() {
	}

	public static void setGoBackButtonVisible() {
		goBackButtonVisible = true;
	}

	public static void openUmengFeedbackSDK(Context context) {
		context.startActivity(new Intent(context, FeedbackConversation.class).putExtra(FeedbackConversation.GO_BACK,
				goBackButtonVisible));
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
