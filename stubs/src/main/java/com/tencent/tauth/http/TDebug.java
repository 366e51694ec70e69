// Stand-in for the Tencent (QQ) open SDK: its debug message, as a log line.
package com.tencent.tauth.http;

import android.content.Context;
import android.util.Log;

public class TDebug {
	public static void msg(String msg, Context context) {
		Log.d("TDebug", String.valueOf(msg));
	}
}
