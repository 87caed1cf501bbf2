package com.duapps.ad.base;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the DU ad SDK's browser list (the SDK is not served). */
public class s {
	// the preferred browser packages, in order
	public static List<String> b(Context context) {
		return Arrays.asList("com.android.chrome", "com.android.browser");
	}
}
