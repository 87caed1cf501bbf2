/*
 * Decides when to show a star-rating dialog and what happens after each choice in it. loadConfig
 * copies JSON settings, read through the object h.a returns, into static fields.
 * showRatingDialogUntilPermit checks those fields and the "apprater" SharedPreferences before
 * building the dialog. Each path that dismisses the dialog writes show_count. A good rating that
 * opens the store also sets dontshowagain; any other dismissal stores a fresh date_firstlaunch and
 * sets remindmelater, so the next check waits intervalHours instead of firstShowHours. The store
 * page is opened in the Play Store app when possible, with a browser as the fallback.
 */
package com.solnorio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.Toast;

import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.h;
import com.duapps.ad.base.k;
import com.duapps.ad.base.s;
import com.duapps.ad.stats.c;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRater {
	private static final String TAG = AppRater.class.getSimpleName();

	/**
	 * Refreshed by every loadConfig call; switch modes 1 and 2 show the dialog only for one value
	 * of this flag.
	 */
	private static boolean isRated;

	// hours before the dialog is shown first, default is three days
	private static int firstShowHours = 72;

	// never show(0), show only if rated(1), show only if not rated(2), or always show (other)
	private static int switchMode = 3;
	private static int intervalHours = 24;
	/**
	 * Submitted ratings below this take the remind-later path. With the default 3, a 2-star submit
	 * is recorded like "later", and only 3 stars or more opens the store.
	 */
	private static int minGpStars = 3;

	/**
	 * Set by submit, later and cancel, and reported with each dialog outcome.
	 */
	private static int lastClickType = 0; // 0:cancel 1:submit

	// builds the Google Play and browser URIs
	private static MarketUriProvider marketUriProvider = new MarketUriProvider();

	/**
	 * load config
	 *
	 * @param context
	 */
	public static void loadConfig(Context context) {
		// optInt reads a missing key as 0. A config without "switch" therefore sets mode 0 and
		// hides the dialog, and a missing "interval" makes reminders due at once. A gp_stars of 0
		// is ignored, which keeps the default of 3. Invalid JSON leaves all three settings
		// unchanged, because the JSONObject constructor throws before any setter runs.
		h adManager = h.a(context);
		isRated = adManager.Q();
		String config = adManager.R();
		JSONObject jsonConfig;

		if (config != null && config.length() > 0) {
			try {
				jsonConfig = new JSONObject(config);
				int switchMode = jsonConfig.optInt("switch");
				int intervalHours = jsonConfig.optInt("interval");
				int minGpStars = jsonConfig.optInt("gp_stars");

				AppRater.setSwitchMode(switchMode);
				AppRater.setIntervalHours(intervalHours);
				if (minGpStars != 0) {
					AppRater.setMinGpStars(minGpStars);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * showCount is read when the Runnable runs, as the stored value plus one, and each dismissal
	 * path writes it back, so a stored 2 becomes 3. The editor passed in belongs to the caller and
	 * is reused by the listeners for their later writes.
	 */
	@SuppressLint("NewApi")
	private static void showRatingDialog(final Context mContext,final SharedPreferences.Editor editor) {
		k.a(new Runnable() {

			@Override
			public void run() {
				final int showCount = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).getInt("show_count", 0) + 1;
				final RatingDialog ratingDialog = new RatingDialog(mContext);
				ratingDialog.setRatingListener(new RatingDialog.RatingListener() {

					@Override
					public void onSubmit() {
						lastClickType = 1;
						if (ratingDialog.rating < minGpStars) {
							remindLater(mContext, editor, ratingDialog, showCount);
						} else {
							// Once the rating reaches the threshold, the store opens and
							// dontshowagain blocks every later prompt.
							openGooglePlay(mContext);
							if (editor != null) {
								editor.putBoolean("dontshowagain", true);
								editor.putInt("show_count",showCount);
								commitEditor(editor);
							}
							ratingDialog.dismiss();
							c.a(mContext,showCount, lastClickType,ratingDialog.rating);
						}
					}

					@Override
					public void onLater() {
						lastClickType = 0;
						remindLater(mContext, editor, ratingDialog, showCount);
					}

					@Override
					public void onFiveStars() {
						// Acts only at exactly 5 stars. For any other rating the dialog stays open
						// and nothing is stored.
						if (ratingDialog.rating == 5) {
							LogHelper.d(TAG, "5 stars");
							openGooglePlay(mContext);
							if (editor != null) {
								editor.putBoolean("dontshowagain", true);
								editor.putInt("show_count",
										showCount);
								commitEditor(editor);
							}
							ratingDialog.dismiss();
							c.a(mContext,
									showCount, lastClickType,
									ratingDialog.rating);
						}
					}
				});
				// Cancelling is handled like "later", so a dismissed dialog still counts toward
				// the limit of ten shows.
				ratingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						lastClickType = 0;
						remindLater(mContext, editor, ratingDialog, showCount);
					}
				});
				ratingDialog.show();
			}
		});
	}

	/**
	 * 0: never show 1: show only if rated 2: show only if not rated, other: always show
	 * 
	 * @param switchMode
	 */
	private static void setSwitchMode(int switchMode) {
		AppRater.switchMode = switchMode;
	}

	/**
	 * Restarts the wait: date_firstlaunch becomes now, and remindmelater switches the next wait to
	 * intervalHours. With 24, the next eligible check is a day after the dismissal. With a null
	 * editor nothing is stored, but the dialog is still dismissed and reported.
	 */
	private static void remindLater(Context mContext,
									SharedPreferences.Editor editor,RatingDialog ratingDialog, int showCount) {
		if (editor != null) {
			editor.putBoolean("dontshowagain", false);
			editor.putBoolean("remindmelater", true);
			editor.putLong("date_firstlaunch", System.currentTimeMillis());
			editor.putInt("show_count", showCount);
			commitEditor(editor);
		}
		ratingDialog.dismiss();
		c.a(mContext,
				showCount, lastClickType,
				ratingDialog.rating);
	}

	@SuppressLint("NewApi")
	private static void commitEditor(SharedPreferences.Editor editor) {
		// FROYO is API 8, so API 9 and later use the asynchronous apply, which was added in API 9;
		// older devices fall back to the blocking commit.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	private static void setIntervalHours(int intervalHours) {
		AppRater.intervalHours = intervalHours;
	}

	private static void openGooglePlay(Context mContext) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(marketUriProvider.getMarketUri(mContext));
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Pinning the package to the Play Store app makes startActivity throw when that app is
		// absent, and the catch then sends the user to openBrowser. FLAG_ACTIVITY_NEW_TASK lets a
		// non-Activity context start it.
		marketIntent.setPackage("com.android.vending");
		try {
			LogHelper.d(TAG, "Goto GooglePlay");
			mContext.startActivity(marketIntent);
		} catch (Exception e) {
			LogHelper.d(TAG, "Goto GooglePlay failed:", e);
			openBrowser(mContext);
		}
	}

	/*
	 * sets the star value to differentiate between the number of star ratings
	 * received.
	 */
	private static void setMinGpStars(int minGpStars) {
		AppRater.minGpStars = minGpStars;
	}

	private static void openBrowser(Context mContext) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(marketUriProvider.getBrowserUri(mContext));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PackageManager packageManager = mContext.getPackageManager();
		// A null result means no app can show the URI, so the toast is the only feedback.
		if (packageManager.resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			// 找到浏览器
			List<ResolveInfo> infosList = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
			String browser = null;
			// Packages from s.b are tried in their iteration order, and the first one found among
			// the resolved activities wins. If none matches, the first resolved activity's package
			// is used.
			for (String inBrowser : s.b(mContext)) {
				for (ResolveInfo actInfo: infosList) {
					LogHelper.d(TAG, "for loop browser : " + inBrowser + ", actInfo.packageName : " + actInfo.activityInfo.packageName);
					if (inBrowser.equals(actInfo.activityInfo.packageName)) {
						browser = inBrowser;
						break;
					}
				}
				if (browser != null) {
					break;
				}
			}
			if (browser == null) {
				browser = infosList.get(0).activityInfo.packageName;
			}
			browserIntent.setPackage(browser);

			LogHelper.d(TAG, "Goto browser");
			browserIntent.putExtra("android.support.customtabs.extra.SESSION", mContext.getPackageName());
			browserIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
			mContext.startActivity(browserIntent);
		} else {
			LogHelper.d(TAG, "Goto browser failed.");
			LogHelper.d(TAG, "No browser or Google Play installed");
			Toast.makeText(mContext, "No browser or Google Play installed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets only the first wait; after a remind-later the wait is intervalHours. It has to be
	 * called before showRatingDialogUntilPermit for its check to use the value.
	 */
	public static void setFirstShowTime(int hour) {
		firstShowHours = hour;
	}

	// To effect the AppRater library, add this method
	public static void showRatingDialogUntilPermit(Context mContext) {
		final SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Passes only when the mode allows the current isRated value, the user has not been sent
		// to the store, and fewer than 10 shows are recorded. Mode 0 blocks, mode 1 needs isRated
		// true, and mode 2 needs it false.
		if (switchMode != 0
				&& (switchMode != 1 || isRated)
				&& (switchMode != 2 || !isRated)
				&& !prefs.getBoolean("dontshowagain", false)
				&& prefs.getInt("show_count", 0) < 10) {
			int hoursFromConfig = firstShowHours;
			if (prefs.getBoolean("remindmelater", false))
				hoursFromConfig = intervalHours;
			long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			// A zero timestamp means no earlier check. The first call stamps now, so the
			// first-show wait runs from this point, and the commit below keeps the stamp even when
			// no dialog appears.
			if (date_firstLaunch == 0) {
				date_firstLaunch = System.currentTimeMillis();
				editor.putLong("date_firstlaunch", date_firstLaunch);
			}

			// Wait at least the time from config
			if (System.currentTimeMillis() >= date_firstLaunch + hoursFromConfig * 60 * 60 * 1000L) {
				showRatingDialog(mContext, editor);
			}
			commitEditor(editor);
		}
	}
}
