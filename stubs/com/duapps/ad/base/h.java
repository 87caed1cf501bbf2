package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the DU ad SDK's config holder (the SDK is not served). It reads what the SDK's
 * server pushed from the preferences "du_ad_config": "rated" and "rating_config".
 */
public class h {
	private final SharedPreferences prefs;

	private h(Context context) {
		prefs = context.getSharedPreferences("du_ad_config", Context.MODE_PRIVATE);
	}

	public static h a(Context context) {
		return new h(context);
	}

	// the "rated" flag, false until pushed
	public boolean Q() {
		return prefs.getBoolean("rated", false);
	}

	// the rating config JSON (switch, interval, gp_stars), null until pushed
	public String R() {
		return prefs.getString("rating_config", null);
	}
}
