// Stands in for the Umeng feedback SDK (not served by any registry; written from the app's callers).
package com.umeng.fb;

/** Where a new feedback reply would be announced. */
public enum NotificationType {
	NotificationBar
}
