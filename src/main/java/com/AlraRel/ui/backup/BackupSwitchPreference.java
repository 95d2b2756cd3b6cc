package com.AlraRel.ui.backup;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.AlraRel.R;

/**
 * Preference with a checkbox at id rightSwitch. Its state lives in mSwitchEnabled, so it survives
 * the view being rebound.
 */
public class BackupSwitchPreference extends Preference {
	private CheckBox mSwitchView = null;
	private boolean mSwitchEnabled = false;
	private OnCheckedChangeListener mHandler = null;

	/**
	 * Custom class for preference switch that
	 * has different look, more control over the screen and
	 * custom event handler.
	 * 
	 * @param ctx	Calling context.
	 */
	public BackupSwitchPreference(Context ctx) {
		super(ctx);
	}

	/**
	 * Custom class for preference switch that
	 * has different look, more control over the screen and
	 * custom event handler.
	 * 
	 * @param ctx	Context.
	 * @param attrs	Attributes of this view.
	 */
	public BackupSwitchPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	/**
	 * Custom class for preference switch that
	 * has different look, more control over the screen and
	 * custom event handler.
	 * 
	 * @param ctx			Context.
	 * @param attrs			Attributes of this view.
	 * @param defStyle		Style.
	 */
	public BackupSwitchPreference(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		if (title != null) {
			float density = Resources.getSystem().getDisplayMetrics().density;
			int dp = (int) (20 * density + 0.5f);
			title.setPadding(dp, 0, 0, 0);
		}

		mSwitchView = (CheckBox) view.findViewById(R.id.rightSwitch);
		if (mSwitchView != null) {
			// State is restored before this listener is attached, so restoring it on bind does not
			// reach mHandler.
			mSwitchView.setOnCheckedChangeListener(null);
			mSwitchView.setChecked(mSwitchEnabled);
			mSwitchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Keeps the stored state in step with user taps before forwarding them;
					// mHandler may be null.
					mSwitchEnabled = isChecked;
					if (mHandler != null) {
						mHandler.onCheckedChanged(buttonView, isChecked);
					}
				}
			});
		}
	}

	/**
	 * Set custom switch event handler.
	 * 
	 * @param handler	Switch event handler.
	 */
	public void setSwitchHandler(OnCheckedChangeListener handler) {
		mHandler = handler;
	}

	/**
	 * Set the value of the switch.
	 * 
	 * @param checked	Switch value.
	 */
	public void setSwitchChecked(boolean checked) {
		// Before binding the value is only stored. Once bound, a changed value fires the checkbox
		// listener and so also reaches mHandler; setting the same value does not.
		mSwitchEnabled = checked;
		if (mSwitchView != null)
			mSwitchView.setChecked(mSwitchEnabled);
	}
}
