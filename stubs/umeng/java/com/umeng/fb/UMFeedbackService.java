// Stands in for the Umeng feedback SDK (not served by any registry; written from the app's callers).
// There is no feedback screen behind it: opening it shows nothing and no replies are ever notified.
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {

	private UMFeedbackService() {
	}

	public static void setGoBackButtonVisible() {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}
}
