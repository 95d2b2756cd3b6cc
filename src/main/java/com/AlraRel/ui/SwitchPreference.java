package com.AlraRel.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own switch preference: a thin subclass of the
 * platform SwitchPreference. Because it is-a android.preference.SwitchPreference, one settings XML
 * that declares com.AlraRel.ui.SwitchPreference satisfies the casts made on every API level.
 */
public class SwitchPreference extends android.preference.SwitchPreference
{
	public SwitchPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
