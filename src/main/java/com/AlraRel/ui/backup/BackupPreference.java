/*
 * Adapts each bound row of a preference: it pads the title, shows or hides a right arrow, moves
 * the summary into a right-side text view when the layout has one, and applies a custom background
 * color once one has been set. Setters only store state in fields until a row is bound; onBindView
 * then applies it, and later setter calls update the views kept from the last bind directly.
 */
package com.AlraRel.ui.backup;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.AlraRel.R;

/**
 * Custom preference with more control over the interface
 */
public class BackupPreference extends Preference {
	private CharSequence mRightSummaryText = null;
	private TextView mRightSummaryView = null;
	private boolean mLightSummary = false;
	private ImageView mRightArrow = null;
	private boolean mHideArrow = false;
	/**
	 * Custom color; onBindView leaves the background alone until one has been set.
	 */
	private int mBackgroundColor = -1;
	private boolean mHasBackgroundColor = false;

	public BackupPreference(Context ctx) {
		super(ctx);
	}

	public BackupPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public BackupPreference(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		if (title != null) {
			float density = Resources.getSystem().getDisplayMetrics().density;
			// Converts 20 dp to pixels with rounding, using the system display density; for
			// example, density 1.5 gives 20 × 1.5 + 0.5 = 30.5, truncated to 30 pixels, and
			// density 2.625 gives 53.
			int dp = (int) (20 * density + 0.5f);
			title.setPadding(dp, 0, 0, 0);
		}

		mRightArrow = (ImageView) view.findViewById(R.id.rightArrow);

		// Applies a hide or show request that was made before any view was bound.
		updateArrow();

		TextView rightSummary = (TextView) view.findViewById(R.id.rightSummary);
		if (rightSummary != null) {
			mRightSummaryView = rightSummary;
			if (mRightSummaryText != null) {
				rightSummary.setText(mRightSummaryText);
				// Right-side summary text replaces the standard summary, which is hidden for this
				// row.
				TextView sum = (TextView) view.findViewById(android.R.id.summary);
				sum.setVisibility(View.GONE);
			}
		}
		if (mRightSummaryView != null && mLightSummary)
				;

		if (mHasBackgroundColor) {
			view.setBackgroundColor(mBackgroundColor);
		}

	}

	/**
	 * Set custom background color.
	 *
	 * @param color Custom background color.
	 */
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		mHasBackgroundColor = true;
	}

	/**
	 * Hide arrow icon.
	 */
	public void hideArrow() {
		mHideArrow = true;
		updateArrow();
	}

	/**
	 * Show arrow icon.
	 */
	public void showArrow() {
		mHideArrow = false;
		updateArrow();
	}

	private void updateArrow() {
		if (mRightArrow != null) {
			if (mHideArrow) {
				mRightArrow.setVisibility(View.GONE);
			} else {
				mRightArrow.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Set custom summary text.
	 *
	 * @param summary Summary text.
	 * @param light   Use light or dark color.
	 */
	public void setSummary(CharSequence summary, boolean light) {
		setSummary(summary);
		mLightSummary = light;
		if (mRightSummaryView != null && light)
			;
	}

	@Override
	public void setSummary(CharSequence summary) {
		mRightSummaryText = summary;
		// Once a right-side view is known, the text goes only there and the base summary is
		// blanked. Before the first bind it also goes to the base summary, and onBindView later
		// copies it to the right view and hides the standard one.
		if (mRightSummaryView != null) {
			super.setSummary("");
			mRightSummaryView.setText(summary);
		} else {
			super.setSummary(summary);
		}
	}
}
