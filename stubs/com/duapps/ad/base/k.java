package com.duapps.ad.base;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for the DU ad SDK's thread helper (the SDK is not served). */
public class k {
	// runs the task on the main thread
	public static void a(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}
}
