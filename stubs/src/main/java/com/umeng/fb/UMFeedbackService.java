// Stand-in for the Umeng feedback SDK: there is no feedback service here, so both calls do nothing.
package com.umeng.fb;

import android.content.Context;

public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
