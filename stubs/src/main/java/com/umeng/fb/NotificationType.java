// Stand-in for the Umeng feedback SDK: how new feedback replies would be announced.
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
