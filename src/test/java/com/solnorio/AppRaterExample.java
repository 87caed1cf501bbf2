package com.solnorio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An app's use of AppRater, with Robolectric as its Android: mvn -q test -Dtest=AppRaterExample */
@RunWith(RobolectricTestRunner.class)
public class AppRaterExample {
	@Test
	public void run() {
		Activity app = Robolectric.buildActivity(Activity.class).setup().get();
		// the rating config, kept where the DU SDK keeps what its server pushes
		app.getSharedPreferences("du_ad_config", 0).edit()
				.putString("rating_config", "{\"switch\":3,\"interval\":24,\"gp_stars\":4}").commit();

		// the app's onCreate
		AppRater.loadConfig(app);
		AppRater.setFirstShowTime(0);
		AppRater.showRatingDialogUntilPermit(app);

		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Rating dialog showing: " + (dialog instanceof RatingDialog && dialog.isShowing()));
	}
}
