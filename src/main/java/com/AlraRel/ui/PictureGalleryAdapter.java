package com.AlraRel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.AlraRel.R;
import com.AlraRel.ui.activities.PicturesActivity;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.impl.WearableSDK;

/**
 * The picture viewer's gallery adapter. One full-screen cell
 * per picture of PicturesActivity.getItems(). A cell shows the picture when the image cache holds
 * it; otherwise it shows a loading text and a progress bar, and the activity fills in the cell it
 * gets from getHolderAt once the download ends. The cell is built in code because its image view
 * is the nested PictureImageView.
 */
public class PictureGalleryAdapter extends BaseAdapter
{
	private final PicturesActivity _context;

	/**
	 * The holder last bound to each position. getView keeps it current, so getHolderAt returns the
	 * cell the gallery shows for that position.
	 */
	private final SparseArray<PictureViewHolder> _holders = new SparseArray<PictureViewHolder>();

	public PictureGalleryAdapter(PicturesActivity context)
	{
		_context = context;
	}

	/**
	 * @return The holder of the cell bound to the position, or null if no cell shows it.
	 */
	public PictureViewHolder getHolderAt(int position)
	{
		return _holders.get(position);
	}

	@Override
	public int getCount()
	{
		return _context.getItems() == null ? 0 : _context.getItems().size();
	}

	@Override
	public Object getItem(int position)
	{
		return _context.getPictureEntry(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		PictureViewHolder holder;

		if (convertView == null)
		{
			convertView = createCell(parent.getContext());
			holder = (PictureViewHolder) convertView.getTag();
		}
		else
		{
			holder = (PictureViewHolder) convertView.getTag();

			// A reused cell no longer shows its old position.
			if (_holders.get(holder.position) == holder)
			{
				_holders.remove(holder.position);
			}
		}

		holder.position = position;
		_holders.put(position, holder);

		holder.image.resetImageToNormalSize();

		Bitmap image = null;
		FileEntry entry = _context.getPictureEntry(position);

		// Same key DownloadImageTask stores the full picture under: the path plus "?q=" and the
		// modification time in milliseconds.
		if (entry != null && entry.getLastModifiedDate() != null)
		{
			String key = entry.getPath() + "?q=" + entry.getLastModifiedDate().getTime();
			image = WearableSDK.getInstance().getImageCache().getImage(key, entry);
		}

		if (image != null)
		{
			holder.image.setImageBitmap(image);
			holder.image.setVisibility(View.VISIBLE);
			holder.loadingText.setVisibility(View.GONE);
			holder.statusBar.setVisibility(View.GONE);
		}
		else
		{
			holder.image.setImageDrawable(null);
			holder.image.setVisibility(View.GONE);
			holder.loadingText.setText(R.string.photoLoading);
			holder.loadingText.setVisibility(View.VISIBLE);
			holder.statusBar.setProgress(0);
			holder.statusBar.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * A full-size cell: the picture fills it, and the loading text sits centred above a horizontal
	 * progress bar with a range of 0 to 100.
	 */
	private View createCell(Context context)
	{
		FrameLayout cell = new FrameLayout(context);
		cell.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		PictureViewHolder holder = new PictureViewHolder();

		holder.image = new PictureImageView(context);
		cell.addView(holder.image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

		holder.loadingText = new TextView(context);
		holder.loadingText.setGravity(Gravity.CENTER);
		holder.loadingText.setTextColor(0xFFFFFFFF);
		holder.loadingText.setPadding(padding, padding, padding, padding);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		cell.addView(holder.loadingText, textParams);

		holder.statusBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		holder.statusBar.setMax(100);
		FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		barParams.topMargin = 4 * padding;
		barParams.leftMargin = 2 * padding;
		barParams.rightMargin = 2 * padding;
		cell.addView(holder.statusBar, barParams);

		cell.setTag(holder);
		return cell;
	}

	/**
	 * The views of one gallery cell, as PicturesActivity updates them.
	 */
	public static class PictureViewHolder
	{
		public PictureImageView image;
		public TextView loadingText;
		public ProgressBar statusBar;
		private int position;
	}

	/**
	 * The picture of a cell, scaled to fit the cell and centred.
	 */
	public static class PictureImageView extends ImageView
	{
		public PictureImageView(Context context)
		{
			super(context);
			setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		/**
		 * Puts the picture back to its fitted size and position. The picture is never zoomed here,
		 * so this only makes sure the fitted scaling is in place.
		 */
		public void resetImageToNormalSize()
		{
			setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
}
