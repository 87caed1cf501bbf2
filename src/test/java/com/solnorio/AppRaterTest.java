/*
 * Drives AppRater through Robolectric the way an app does. Each test writes the DU SDK config into
 * the du_ad_config preferences and loads it, then calls showRatingDialogUntilPermit and idles the
 * main looper so a posted dialog appears. Where needed, it then picks stars and presses a button
 * by walking the dialog's view tree. Outcomes are read back from the apprater preferences, the
 * activity started next, the last DuStats log line and the latest toast. setUp gives every test a
 * first-show time of 0 and a config with switch 3, interval 0 and gp_stars 3.
 */
package com.solnorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	/**
	 * Milliseconds in an hour, 3,600,000, used to move date_firstlaunch back in time.
	 */
	private static final long HOUR = 60 * 60 * 1000L;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Makes startActivity throw when no installed activity resolves the intent, as on a
		// device. Without it every intent would count as started, and the five-star test could
		// never reach its toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		// AppRater's settings are static calls, so setUp sets the first-show time back to 0 before
		// each test; the interval test changes it.
		AppRater.setFirstShowTime(0);
		// gp_stars 3 is the threshold the other tests work against: 4 stars and Submit open the
		// store, while 2 stars only remind later.
		config(false, "{\"switch\":3,\"interval\":0,\"gp_stars\":3}");
	}

	// stores the config as the DU SDK's server would, then loads it
	private void config(boolean rated, String json) {
		// commit writes at once, so the loadConfig call below reads these values.
		activity.getSharedPreferences("du_ad_config", 0).edit().putBoolean("rated", rated)
				.putString("rating_config", json).commit();
		AppRater.loadConfig(activity);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("apprater", 0);
	}

	// calls AppRater as an app does; the dialog it shows, or null
	private RatingDialog show() {
		// getLatestDialog keeps returning the last dialog even after it was dismissed, so
		// comparing with the one from before tells whether this call showed a new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		AppRater.showRatingDialogUntilPermit(activity);
		// Runs what the call posted to the main looper, so a dialog shown through a post is up
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != before && dialog.isShowing() ? (RatingDialog) dialog : null;
	}

	// shows the dialog, picks the stars, then presses the button: null for none, "back" for back
	private RatingDialog rate(int stars, String button) {
		RatingDialog dialog = show();
		// The content frame's first child is the vertical layout RatingDialog builds: prompt at 0,
		// RatingBar at 1, then Submit and Later. setRating fires the bar's change listener as a
		// touch would, which sets rating and calls onFiveStars.
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((RatingBar) layout.getChildAt(1)).setRating(stars);
		if ("back".equals(button)) {
			// Back cancels the dialog; the tests expect it to be handled like Later.
			dialog.onBackPressed();
		} else if (button != null) {
			ArrayList<View> found = new ArrayList<View>();
			// Finds the button by its label; the prompt text contains neither Submit nor Later, so
			// the first match is the button. With button null only the stars are set, which the
			// five-star test relies on.
			layout.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
			found.get(0).performClick();
		}
		// Runs anything the listener posted before the caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Registers an activity of that package with a VIEW filter for the scheme, so an intent with
	 * that scheme resolves to it and startActivity succeeds under checkActivities.
	 */
	private void install(String packageName, String scheme) {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private static String reported() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DuStats");
		// Last line logged under DuStats, where the stats reporter writes; throws an index error
		// if nothing was reported.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void loadConfigAppliesTheSdkConfig() {
		config(false, "{\"switch\":3,\"interval\":0,\"gp_stars\":5}");
		// a missing gp_stars, an empty and a bad config keep the minimum of 5
		config(false, "{\"switch\":3,\"interval\":0}");
		config(false, "");
		config(false, "not json");
		// Only the last config, not json, is loaded now. Under the expected minimum of 5, four
		// stars and Submit set remindmelater and start no activity, where gp_stars 3 would open
		// the store.
		rate(4, "Submit");
		assertTrue(prefs().getBoolean("remindmelater", false));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void setFirstShowTimeThenTheIntervalAfterLaterSetTheWait() {
		config(false, "{\"switch\":3,\"interval\":2}");
		// With 720 a fresh install is kept waiting, so no dialog shows. With 1 the dialog is still
		// refused until date_firstlaunch, which these calls set to about now, is moved back an
		// hour.
		AppRater.setFirstShowTime(720);
		assertNull(show());
		AppRater.setFirstShowTime(1);
		assertNull(show());
		long firstLaunch = prefs().getLong("date_firstlaunch", 0);
		assertTrue(firstLaunch > System.currentTimeMillis() - HOUR);
		prefs().edit().putLong("date_firstlaunch", firstLaunch - HOUR).commit();
		// One hour after first launch meets the first-show time of 1, so the dialog shows and
		// Later is pressed. After that, the 2-hour interval holds it back until date_firstlaunch
		// is two hours old.
		rate(0, "Later");
		assertNull(show());
		prefs().edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * HOUR).commit();
		assertNotNull(show());
	}

	@Test
	public void highRatingOpensThePlayStoreApp() {
		// Only with a package that handles market links does the market intent resolve; the test
		// expects it aimed at com.android.vending.
		install("com.android.vending", "market");
		RatingDialog dialog = rate(4, "Submit");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), started.getDataString());
		assertEquals("com.android.vending", started.getPackage());
		assertFalse(dialog.isShowing());
		// A rating sent to the store sets dontshowagain, which the final show expects to block any
		// further dialog.
		assertTrue(prefs().getBoolean("dontshowagain", false));
		assertEquals(1, prefs().getInt("show_count", 0));
		assertEquals("rating showCount=1 clickType=1 stars=4", reported());
		assertNull(show());
	}

	@Test
	public void laterBackAndLowRatingRemindLater() {
		// Each row is stars, button and expected clickType. Later and back report 0; Submit with 2
		// stars, below gp_stars 3, reports 1 but still only reminds later.
		String[][] cases = {{"0", "Later", "0"}, {"0", "back", "0"}, {"2", "Submit", "1"}};
		for (int i = 0; i < cases.length; i++) {
			RatingDialog dialog = rate(Integer.parseInt(cases[i][0]), cases[i][1]);
			assertFalse(dialog.isShowing());
			assertTrue(prefs().getBoolean("remindmelater", false));
			assertFalse(prefs().getBoolean("dontshowagain", true));
			// With interval 0, remindmelater does not hold back the next round's dialog, so
			// show_count climbs 1, 2, 3.
			assertEquals(i + 1, prefs().getInt("show_count", 0));
			assertEquals("rating showCount=" + (i + 1) + " clickType=" + cases[i][2] + " stars=" + cases[i][0], reported());
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void switchModesAgainstTheRatedFlag() {
		// switch 0: never, 1: only rated, 2: only not rated, 3: always; for rated false, then true
		boolean[][] shown = {{false, false}, {false, true}, {true, false}, {true, true}};
		for (int mode = 0; mode < 4; mode++) {
			for (int rated = 0; rated < 2; rated++) {
				config(rated == 1, "{\"switch\":" + mode + ",\"interval\":0}");
				assertEquals("switch " + mode + " rated " + rated, shown[mode][rated], show() != null);
			}
		}
	}

	@Test
	public void showsAtMostTenDialogs() {
		// Starting at 9, one more dialog brings show_count to 10, after which show is expected to
		// return null.
		prefs().edit().putInt("show_count", 9).commit();
		rate(0, "Later");
		assertEquals(10, prefs().getInt("show_count", 0));
		assertNull(show());
	}

	@Test
	public void fiveStarsFallBackFromPlayToTheSdksBrowserToAnyBrowserToAToast() {
		// Five stars alone, with no button, are expected to open the rating page. With neither
		// Play nor a browser installed, startActivity fails and a toast says so.
		rate(5, null);
		assertEquals("No browser or Google Play installed", ShadowToast.getTextOfLatestToast());

		// com.acme.browser is on no preferred list, yet it is expected to be chosen while it is
		// the only https handler. Once com.android.browser, which the SDK's list names, is
		// installed too, it wins.
		String[] browsers = {"com.acme.browser", "com.android.browser"};
		for (String browser : browsers) {
			install(browser, "https");
			// Clearing the apprater preferences resets show_count and dontshowagain, so the dialog
			// shows again.
			prefs().edit().clear().commit();
			rate(5, null);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(browser, started.getPackage());
			assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
					started.getDataString());
		}
	}
}
