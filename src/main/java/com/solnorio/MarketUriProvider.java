package com.solnorio;

import android.content.Context;
import android.net.Uri;

public class MarketUriProvider {
	// the app's page in the Play Store app
	public Uri getMarketUri(Context context) {
		return Uri.parse("market://details?id=" + context.getPackageName());
	}

	// the app's page on the Play web site
	public Uri getBrowserUri(Context context) {
		return Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
	}
}
