/*
 * Grid form of FileListAdapter: getView builds one square cell per FileEntry, sized as the screen
 * width divided by the handler's column count. A cell shows a folder icon, the file's thumbnail, a
 * music placeholder or a blank square, plus a video duration badge whose colour follows bitrate
 * limits from the device settings, and selection marks. Taps and long taps go to the
 * IFileAdapterHandler, which owns navigation and selection state, and holders are kept in each
 * view's tag for reuse. Filtering returns null and every item id is 0.
 */
package com.AlraRel.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AlraRel.R;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;

import java.util.Locale;

public class FileGridAdapter extends FileListAdapter
{
	public FileGridAdapter( IFileAdapterHandler context, boolean hideExtensions )
	{
		super( context, hideExtensions );
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent)
	{
		FileGridViewHolder holder;
		// A new view gets a holder stored in its tag; a recycled view reuses its holder, so every
		// visibility below must be set again for each position.
		if ( convertView == null )
		{
			convertView = _inflater.inflate(R.layout.file_grid_adapter_content, null);
			holder = new FileGridViewHolder();
			holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.gridItem);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
			holder.check = (ImageView) convertView.findViewById(R.id.checkImage);
			holder.checked = (ImageView) convertView.findViewById(R.id.checkBox);
			holder.duration = (TextView) convertView.findViewById(R.id.durationText);
			convertView.setTag(holder);
		} 
		else
		{
			holder = (FileGridViewHolder) convertView.getTag();
		}
		
		int screenWidth = _context.getWindowManager().getDefaultDisplay().getWidth();

		// Example: 1080 px wide with 3 columns gives 360 px cells; integer division drops the
		// remainder, so 1080 over 7 gives 154.
		int size = screenWidth / _context.getNumColumnsForDevice();
		
		// The listener keeps this call's position and holder. While selecting, a tap on a file
		// toggles it and redraws the checkbox of the tapped view, and directories ignore the tap;
		// otherwise it navigates and then updates the check mark.
		convertView.setOnClickListener( new UpdateOnClickListener(holder)
		{
			private int pos = position;
			
			public void onClick(View v)
			{
				FileEntry entry = (FileEntry)getItem( pos );
				if ( entry != null )
				{
					if ( _context.isSelecting() )
					{
						if ( !entry.isDirectory() )
						{
							_context.toggleSelect( entry );
							
							FileGridViewHolder holder = (FileGridViewHolder)v.getTag();
							
							if ( (_context.isEntrySelected( entry )) )
							{
								holder.checked.setImageResource( R.drawable.checked );	
							}
							else
							{
								holder.checked.setImageResource( R.drawable.unchecked );
							}
						}
					}
					else
					{
						_context.doNavigation( entry );
						if( _context.isSelected(entry))
						{
							this.getHolder().check.setVisibility(View.VISIBLE);
						}
						else
						{
							this.getHolder().check.setVisibility(View.GONE);
						}
					}
				}
			}
		} );
		
		// Acts only outside selection mode, but always returns true so the long press is consumed.
		convertView.setOnLongClickListener(new View.OnLongClickListener()
		{
			private int pos = position;
			public boolean onLongClick( View v )
			{
				if ( !_context.isSelecting() )
				{
					FileEntry entry = (FileEntry)getItem( pos );
					if ( entry != null )
					{
						_context.doLongNavigation( entry );
					}
				}
				
				return true;
			}
		});	
		
		// An empty folder is one placeholder cell reading folderEmpty, whose taps find no entry.
		if ( _entries.isEmpty() )
		{
			holder.fileName.setText( R.string.folderEmpty );
			holder.fileName.setVisibility( View.VISIBLE );
			holder.thumbnail.setVisibility( View.INVISIBLE );
			holder.duration.setVisibility( View.INVISIBLE );
			holder.check.setVisibility( View.GONE );
			holder.checked.setVisibility( View.GONE );
			holder.layout.setBackgroundResource( R.drawable.listselector );
			return convertView;
		}
		
		FileEntry entry = _entries.get( position );
		
		// The shown name is display name followed by extension.
		String name = entry.getDisplayName() + entry.getExtension();
		holder.fileName.setText( name );
		holder.thumbnail.setVisibility( View.VISIBLE );
		holder.fileName.setVisibility( View.VISIBLE );
		// The duration badge starts hidden and is shown only for a video with a positive duration.
		holder.duration.setVisibility( View.INVISIBLE );
		
		if( _context.isSelected( entry ) )
		{
			holder.check.setVisibility( View.VISIBLE );
		}
		else
		{
			holder.check.setVisibility( View.GONE );
		}
		
		// Folders get the icon at cell size, no checkbox, and a grey background while selecting.
		if ( entry.isDirectory() )
		{	
			holder.thumbnail.setImageResource( R.drawable.folder );	

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
			params.width = size;
			params.height = size;
			holder.thumbnail.setLayoutParams( params );
			holder.thumbnail.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
			holder.checked.setVisibility( View.GONE );
			
			if ( _context.isSelecting() )
			{
				holder.layout.setBackgroundColor( Color.LTGRAY );
			}
			else
			{
				holder.layout.setBackgroundColor( Color.WHITE );
			}
		}
		else
		{
			// With a thumbnail the file name is hidden and the image fills the square by centre
			// crop.
			Bitmap thumbImage = entry.getThumbnail( size, size, ThumbnailScaleType.TST_CenterCrop );
			if ( thumbImage != null )
			{
				holder.thumbnail.setImageBitmap( thumbImage );
				
				holder.fileName.setVisibility( View.GONE );
			
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
				params.width = size;
				params.height = size;
				holder.thumbnail.setLayoutParams( params );
				holder.thumbnail.setScaleType( ImageView.ScaleType.CENTER_CROP );
				holder.thumbnail.setVisibility( View.VISIBLE );
			}
			else if ( entry.isAudio() )
			{
				holder.thumbnail.setImageResource( R.drawable.music_thumb );

				holder.fileName.setVisibility( View.GONE );

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
				params.width = size;
				params.height = size;
				holder.thumbnail.setLayoutParams( params );
				holder.thumbnail.setScaleType( ImageView.ScaleType.CENTER_CROP );
				holder.thumbnail.setVisibility( View.VISIBLE );
			}
			else
			{
				// No thumbnail and not audio: the image is invisible but still sized to keep the
				// cell square, and the name stays visible.
				holder.thumbnail.setVisibility( View.INVISIBLE );
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
				params.width = size;
				params.height = size;
				holder.thumbnail.setLayoutParams( params );
				holder.thumbnail.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
			}

			// The badge appears only for a supported video that has a thumbnail.
			if ( entry.isSupportedVideo() && thumbImage != null )
			{
				long duration = entry.getVideoDuration();
				if( duration > 0 )
				{
					// Example: 3,725,000 ms gives sec 5, min 2, hour 1 and "1:02:05"; 65,000 gives
					// "1:05"; 9,000 gives "0:09". Hours wrap at 24.
					int sec = (int)(duration / 1000) % 60;
					int min = (int)(duration / 60000 % 60);
					int hour = (int)(duration / 3600000 % 24);

					StringBuilder sb = new StringBuilder();
					
					if ( hour > 0 )
					{
						sb.append( String.format( Locale.US, "%d:%02d:%02d", hour, min, sec ) );
					}
					else if ( min > 0 )
					{
						sb.append( String.format( Locale.US, "%d:%02d", min, sec ) );
					}
					else
					{
						sb.append( String.format( Locale.US, "0:%02d", sec ) );
					}

					holder.duration.setText( sb.toString() );
					holder.duration.setVisibility( View.VISIBLE );
				}

				// Translucent black background
				int colorFromResource = 0x88000000;
				holder.duration.setBackgroundColor( colorFromResource );
				holder.duration.setTextColor( Color.WHITE );

				// Error is checked before warn, so a rate over both is red, and a limit of 0 or
				// less turns its check off. Example: error 20,000,000, warn 10,000,000, rate
				// 15,000,000 gives yellow.
				long bitrate = entry.getVideoBitrate();
				if( bitrate > 0 )
				{
					Device device = WearableSDK.getInstance().getCurrentDevice();

					if ( device  != null )
					{
						ISettingsManager mgr = device.getDeviceSettings();

						if( mgr != null )
						{
							// The video bitrate exceeds the error limit: red.
							if( (bitrate > mgr.getVideoBitrateError()) && (mgr.getVideoBitrateError() > 0) )
							{
								colorFromResource = 0xAAFF0000;
								holder.duration.setBackgroundColor( colorFromResource );
								holder.duration.setTextColor( Color.BLACK );
							}
							// The video bitrate exceeds the warning limit: yellow.
							else if( (bitrate > mgr.getVideoBitrateWarn()) && (mgr.getVideoBitrateWarn() > 0) )
							{
								colorFromResource = 0xAAFFFF00;
								holder.duration.setBackgroundColor(colorFromResource);
								holder.duration.setTextColor(Color.BLACK);
							}
						}
					}
				}
			}
				
			// The checkbox shows only in selection mode and reflects isEntrySelected.
			if ( _context.isSelecting() )
			{
				holder.checked.setVisibility( View.VISIBLE );
				
				if ( (_context.isEntrySelected( entry )) )
				{
					holder.checked.setImageResource( R.drawable.checked );	
				}
				else
				{
					holder.checked.setImageResource( R.drawable.unchecked );
				}
			}
			else
			{
				holder.checked.setVisibility( View.GONE );
			}
		}

		// While selecting, folders are grey and files white; otherwise the list selector drawable
		// is the background.
		if ( _context.isSelecting() )
		{
			if ( entry.isDirectory() )
			{
				holder.layout.setBackgroundColor( Color.LTGRAY );
			}
			else
			{
				holder.layout.setBackgroundColor( Color.WHITE );
			}
		}
		else
		{
			holder.layout.setBackgroundResource( R.drawable.listselector );
		}

		return convertView;
	}

	/**
	 * Lets a click listener reach the holder of the cell it was made for.
	 */
	private abstract class UpdateOnClickListener implements View.OnClickListener
	{
		private FileGridViewHolder _holder;
		
		public UpdateOnClickListener( FileGridViewHolder holder )
		{
			_holder = holder;
		}
		
		public FileGridViewHolder getHolder()
		{
			return _holder;
		}
	}
	
	/**
	 * check is the marker for isSelected, and checked is the selection-mode checkbox for
	 * isEntrySelected.
	 */
	static class FileGridViewHolder
	{
	    TextView fileName;
	    RelativeLayout layout;
	    ImageView checked;
	    ImageView check;
	    ImageView thumbnail;
	    TextView duration;
	}

	/**
	 * No filtering is offered: the filter is null.
	 */
	@Override
	public Filter getFilter()
	{
		return null;
	}

	/**
	 * Every item reports id 0.
	 */
	@Override
	public long getItemId( int position )
	{
		return 0;
	}
}
