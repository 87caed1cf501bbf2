package com.duapps.ad.stats;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the DU ad SDK's stats reporter (the SDK is not served): where the SDK sends a
 * rating outcome to its stats server, this logs it.
 */
public class c {
	public static void a(Context context, int showCount, int clickType, int stars) {
		Log.d("DuStats", "rating showCount=" + showCount + " clickType=" + clickType + " stars=" + stars);
	}
}
