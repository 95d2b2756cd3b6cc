package com.AlraRel.ui;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.AlraRel.R;
import com.AlraRel.ui.activities.PictureExportPickerActivity;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * The export grid's adapter. One cell per item of
 * PictureExportPickerActivity.getItems(): the picture's 192x192 thumbnail once DevicePictureItemsTask
 * has put it in the image cache, a spinner while the task downloads it, and a check box showing
 * the selection. A tap toggles the item's selection and calls the activity's checkChanged.
 */
public class PictureExportAdapter extends BaseAdapter
{
	private final PictureExportPickerActivity _context;
	private final LayoutInflater _inflater;

	public PictureExportAdapter(PictureExportPickerActivity context)
	{
		_context = context;
		_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return _context.getItems() == null ? 0 : _context.getItems().size();
	}

	@Override
	public Object getItem(int position)
	{
		return _context.getItems().get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final PictureViewHolder holder;

		if (convertView == null)
		{
			convertView = _inflater.inflate(R.layout.picture_export_item, parent, false);
			holder = new PictureViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbImage);
			holder.check = (CheckBox) convertView.findViewById(R.id.pictureCheckBox);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.loadingProgress);
			// The cell takes the tap; the check box only shows the state.
			holder.check.setClickable(false);
			holder.check.setFocusable(false);
			convertView.setTag(holder);

			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PictureItem item = holder.item;
					item.setSelected(!item.isSelected());
					holder.check.setChecked(item.isSelected());
					_context.checkChanged();
				}
			});
		}
		else
		{
			holder = (PictureViewHolder) convertView.getTag();
		}

		PictureItem item = (PictureItem) getItem(position);
		holder.item = item;
		holder.check.setChecked(item.isSelected());

		Bitmap thumbnail = getCachedThumbnail(item.getEntry());
		if (thumbnail != null)
		{
			holder.thumbnail.setImageBitmap(thumbnail);
			holder.progress.setVisibility(View.GONE);
		}
		else
		{
			holder.thumbnail.setImageDrawable(null);
			holder.progress.setVisibility(item.isLoading() ? View.VISIBLE : View.GONE);
		}

		return convertView;
	}

	/**
	 * Reads the image cache only. PictureItem.getThumbnail would fall back to a MediaStore lookup,
	 * which has no meaning for a picture on the device. The key is the one DevicePictureItemsTask
	 * stores under, for example "/a.jpg?q=1000&H=192&W=192".
	 */
	private static Bitmap getCachedThumbnail(FileEntry entry)
	{
		if (entry == null || entry.getLastModifiedDate() == null)
		{
			return null;
		}

		String key = entry.getPath() + "?q=" + entry.getLastModifiedDate().getTime() + "&H=192&W=192";
		return WearableSDK.getInstance().getImageCache().getImage(key, entry);
	}

	private static class PictureViewHolder
	{
		PictureItem item;
		ImageView thumbnail;
		CheckBox check;
		ProgressBar progress;
	}
}
