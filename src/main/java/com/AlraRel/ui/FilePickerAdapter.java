package com.AlraRel.ui;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The file picker's list adapter: a SimpleAdapter that binds
 * each row's String name into a TextView and its Integer drawable id into an ImageView. It keeps
 * the caller's list itself, so rows the caller adds after construction show after
 * notifyDataSetChanged.
 */
public class FilePickerAdapter extends SimpleAdapter
{
	public FilePickerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
	}
}
