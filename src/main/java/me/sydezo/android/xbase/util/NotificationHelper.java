/*
 * ORs the flag into the notification's flags, keeping bits already set.
 */
package me.sydezo.android.xbase.util;

import android.app.Notification;

public class NotificationHelper {

	public static void setFlag(Notification notification, int flag) {
		notification.flags |= flag;
	}

}
