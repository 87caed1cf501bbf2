package com.duapps.ad.base;

import android.util.Log;

/** Stand-in for the DU ad SDK's logger (the SDK is not served): logs with android.util.Log. */
public class LogHelper {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}
}
