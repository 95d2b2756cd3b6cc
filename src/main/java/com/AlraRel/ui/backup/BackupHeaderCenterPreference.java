/*
 * Shows the preference title in a custom header text view found by id in the bound row. The text
 * is kept in a field, so a title set before binding is applied at bind time, and one set
 * afterwards updates the last bound header directly.
 */
package com.AlraRel.ui.backup;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.AlraRel.R;

public class BackupHeaderCenterPreference extends Preference {
	private CharSequence mHeaderText = null;
	private TextView mHeaderView = null;

	/**
	 * This constructor reads no attributes, so the header text stays null and onBindView leaves
	 * the header as laid out until setTitle is called.
	 */
	public BackupHeaderCenterPreference(Context ctx) {
		super(ctx);
	}

	public BackupHeaderCenterPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		// android:title may be a string resource reference, a literal or missing; the base class
		// has already read it.
		mHeaderText = getTitle();
	}

	public BackupHeaderCenterPreference(Context ctx, AttributeSet attrs,
			int defStyle) {
		super(ctx, attrs, defStyle);
		mHeaderText = getTitle();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mHeaderView = (TextView) view.findViewById(R.id.header);
		if (mHeaderView != null && mHeaderText != null) {
			mHeaderView.setText(mHeaderText);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// The base setTitle is not called, so getTitle keeps returning the value read at
		// construction.
		mHeaderText = title;
		if (mHeaderView != null) {
			mHeaderView.setText(title);
		}
	}

}
