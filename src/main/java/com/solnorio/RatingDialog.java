package com.solnorio;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Asks for a rating of one to five stars, with the buttons "Submit" and "Later".
 */
public class RatingDialog extends Dialog {
	// the stars chosen, 0 until the user picks
	public int rating;

	private RatingListener ratingListener;

	public interface RatingListener {
		void onSubmit();

		void onLater();

		// called on every change of the stars; the listener checks for five
		void onFiveStars();
	}

	public RatingDialog(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView prompt = new TextView(context);
		prompt.setText("Enjoying the app? Please rate it.");
		layout.addView(prompt);

		RatingBar ratingBar = new RatingBar(context);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar bar, float stars, boolean fromUser) {
				rating = (int) stars;
				ratingListener.onFiveStars();
			}
		});
		// wrap_content, so that exactly five stars show
		layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button submit = new Button(context);
		submit.setText("Submit");
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ratingListener.onSubmit();
			}
		});
		layout.addView(submit);

		Button later = new Button(context);
		later.setText("Later");
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ratingListener.onLater();
			}
		});
		layout.addView(later);

		setContentView(layout);
	}

	public void setRatingListener(RatingListener ratingListener) {
		this.ratingListener = ratingListener;
	}
}
