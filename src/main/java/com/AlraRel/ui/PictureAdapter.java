package com.AlraRel.ui;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.AlraRel.R;
import com.AlraRel.ui.activities.PictureImportActivity;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The import grid's adapter. One cell per item of
 * PictureImportActivity.getItems(): the phone's thumbnail, a check box showing the selection and,
 * for a movie, its duration. A tap toggles the item's selection and calls the activity's
 * checkChanged. Thumbnails come from MediaStore, which blocks, so they load one at a time on a
 * background thread.
 */
public class PictureAdapter extends BaseAdapter
{
	private final PictureImportActivity _context;
	private final LayoutInflater _inflater;

	/**
	 * Loaded thumbnails, at most 200 of them.
	 */
	private final LruCache<PictureItem, Bitmap> _thumbnails = new LruCache<PictureItem, Bitmap>(200);

	/**
	 * Items whose thumbnail could not be loaded, so they are not tried again.
	 */
	private final HashSet<PictureItem> _noThumbnail = new HashSet<PictureItem>();

	/**
	 * One loader thread, which ends when it has been idle for a few seconds.
	 */
	private final ThreadPoolExecutor _loader = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public PictureAdapter(PictureImportActivity context)
	{
		_context = context;
		_inflater = LayoutInflater.from(context);
		_loader.allowCoreThreadTimeOut(true);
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
			convertView = _inflater.inflate(R.layout.picture_item, parent, false);
			holder = new PictureViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbImage);
			holder.check = (CheckBox) convertView.findViewById(R.id.pictureCheckBox);
			holder.duration = (TextView) convertView.findViewById(R.id.durationText);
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

		final PictureItem item = (PictureItem) getItem(position);
		holder.item = item;
		holder.check.setChecked(item.isSelected());

		String duration = item.isMovie() ? formatDuration(item.getVideoDuration()) : null;
		if (duration != null)
		{
			holder.duration.setText(duration);
			holder.duration.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.duration.setVisibility(View.GONE);
		}

		Bitmap thumbnail = _thumbnails.get(item);
		if (thumbnail != null || _noThumbnail.contains(item))
		{
			showThumbnail(holder, item, thumbnail);
		}
		else
		{
			holder.thumbnail.setImageDrawable(null);
			holder.progress.setVisibility(View.VISIBLE);

			if (!item.isLoading())
			{
				item.beginLoading();
				_loader.execute(new Runnable()
				{
					@Override
					public void run()
					{
						// A cell scrolled to another item by now no longer needs this one.
						final boolean wanted = holder.item == item;
						Bitmap thumbnail = null;

						if (wanted)
						{
							try
							{
								thumbnail = item.getThumbnail();
							}
							catch (Exception ex)
							{
								Log.e("AlraRel", "PictureAdapter::getView() - Exception loading thumbnail -->" + ex);
							}
						}

						final Bitmap loaded = thumbnail;

						_context.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								item.endLoading();

								if (wanted)
								{
									if (loaded != null)
									{
										_thumbnails.put(item, loaded);
									}
									else
									{
										_noThumbnail.add(item);
									}
								}

								// Rebinding the grid shows the thumbnail in whichever cell holds
								// the item now, and asks again for a skipped item still on screen.
								notifyDataSetChanged();
							}
						});
					}
				});
			}
		}

		return convertView;
	}

	/**
	 * Shows the thumbnail, or the movie or file icon when there is none.
	 */
	private static void showThumbnail(PictureViewHolder holder, PictureItem item, Bitmap thumbnail)
	{
		if (thumbnail != null)
		{
			holder.thumbnail.setImageBitmap(thumbnail);
		}
		else
		{
			holder.thumbnail.setImageResource(item.isMovie() ? R.drawable.movie : R.drawable.file);
		}

		holder.progress.setVisibility(View.GONE);
	}

	/**
	 * Formats milliseconds as the file grid does: 3,725,000 gives "1:02:05", 95,000 gives "1:35"
	 * and 9,000 gives "0:09". Returns null when the duration is unknown (-1) or zero.
	 */
	private static String formatDuration(long duration)
	{
		if (duration <= 0)
		{
			return null;
		}

		int sec = (int) (duration / 1000) % 60;
		int min = (int) (duration / 60000 % 60);
		int hour = (int) (duration / 3600000);

		if (hour > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hour, min, sec);
		}

		return String.format(Locale.US, "%d:%02d", min, sec);
	}

	private static class PictureViewHolder
	{
		// Read by the loader thread to see whether the cell still shows the item.
		volatile PictureItem item;
		ImageView thumbnail;
		CheckBox check;
		TextView duration;
		ProgressBar progress;
	}
}
