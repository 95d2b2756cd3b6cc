/*
 * Binds a list of FileEntry objects to list-view rows. Each row shows the name, the size or a
 * folder arrow, the modification date, a thumbnail, a selection check and, for videos, a duration
 * badge coloured by bitrate. The host supplies entries through setEntries and reorders them in
 * place with setSortingValues; both work under one lock, and neither calls notifyDataSetChanged,
 * so the host must call it afterwards. getView builds or reuses a row and attaches tap and
 * long-press listeners that hand the entry back to the IFileAdapterHandler. An empty list still
 * reports one row, which is drawn as the folder-empty message.
 */
package com.AlraRel.ui;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AlraRel.R;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.impl.WearableSDK;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileListAdapter extends BaseAdapter implements Filterable 
{   
    /**
     * Caches a row's child views in the row's tag, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    static class FileViewHolder 
    {
    	RelativeLayout layout;
    	TextView fileName;
    	TextView fileSize;
    	TextView fileDate;
    	ImageView thumbnail;
    	ImageView arrowImage;
    	ImageView check;
    	TextView duration;
    }      
    
    protected LayoutInflater _inflater;
    protected IFileAdapterHandler _context;
    protected List<FileEntry> _entries;
    
    private boolean _hideExtensions;
    /**
     * Shared by all instances; formats modification dates as year-month-day with a 12-hour clock
     * and an AM/PM marker in the default locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd h:mm a");    
    /**
     * Guards both the replacement of _entries in setEntries and the in-place sort in
     * setSortingValues.
     */
    private final Object _entriesLock = new Object();
    
    /**
     * Click listener that remembers its row's holder, so the anonymous subclass in getView can
     * update that row's check mark after the host handles the tap.
     */
    private abstract class UpdateOnClickListener implements View.OnClickListener 
    {
        private FileViewHolder _holder;
        public UpdateOnClickListener(FileViewHolder holder) {
                _holder = holder;
        }
        public FileViewHolder getHolder() {
                return _holder;
        }
    }
    
    /**
     * The host's activity context supplies the inflater. The entry list starts empty, so the list
     * shows the folder-empty row until setEntries is called.
     */
    public FileListAdapter(IFileAdapterHandler context, boolean hideExtensions) 
    { 
    	_inflater = LayoutInflater.from(context.getActivityContext());
    	_context = context;
    	_entries = new ArrayList<FileEntry>();
    	_hideExtensions = hideExtensions;
    }
    
    /**
     * Returns the live list rather than a copy, so changes made through it appear at the next
     * getView.
     */
    public List<FileEntry> getEntries()
    {
    	return _entries;
    }   
    
    public void setHideExtensions(boolean hideExtensions)
    {
    	_hideExtensions = hideExtensions;
    }
    
    /**
     * Keeps the caller's list itself, so a later setSortingValues reorders that same list. A null
     * argument becomes a new empty list, so getCount and getView always have a list to read.
     */
    public void setEntries(List<FileEntry> entries)
    {
    	synchronized (_entriesLock) {
    		if( entries == null)
    			_entries = new ArrayList<FileEntry>();
    		else
    			_entries = entries;
		}
    }
    
    public long getItemId(int position) 
    {
    	return 0;
    }
    
    /**
     * Reports one row for an empty list so getView can draw the folder-empty message: zero entries
     * give a count of 1, and position 0 then takes the empty branch.
     */
    public int getCount() 
    {
    	int size = _entries.size();
    	if( size == 0)
    		size = 1;
    	return size;
    }

    /**
     * Returns null instead of throwing when the position is out of range, as for the placeholder
     * row or for a click bound to a position the list no longer has.
     */
    public Object getItem(int position) 
    {
    	Object item = null;
    	try {
    		item = _entries.get(position);
    	} catch( Exception e ) {}
    	
    	return item;
    }
    
    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) 
    {
    	FileViewHolder holder;
    	// A new row is inflated and its holder attached to it, while a recycled row reuses the
    	// holder stored in its tag.
    	if( convertView == null)
    	{
    		convertView = _inflater.inflate(R.layout.file_adapter_content, null);
    		holder = new FileViewHolder();
    		holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
    		holder.fileSize = (TextView) convertView.findViewById(R.id.size);
    		holder.fileDate = (TextView) convertView.findViewById(R.id.date);
    		holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrowIcon);
    		holder.layout = (RelativeLayout) convertView.findViewById(R.id.lineItem);
    		holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
    		holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		
    		holder.check = (ImageView) convertView.findViewById(R.id.checkImage);
    		holder.check.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		
    		holder.duration = (TextView) convertView.findViewById(R.id.durationText);
    		convertView.setTag(holder);
    	}
    	else
    	{
    		holder = (FileViewHolder) convertView.getTag();
    	}
    	
		// Listeners are attached only when real entries exist. The placeholder row has both
		// listeners cleared, so a recycled row cannot keep a previous entry's handlers.
		if (_entries.size() > 0) 
		{ 
			convertView.setOnClickListener(new UpdateOnClickListener(holder)
			{
				// Copies the bound position; the entry is looked up again at click time through
				// getItem, which yields null if the list has since shrunk.
				private int pos = position;
				public void onClick(View v) 
				{
					FileEntry entry = (FileEntry)getItem(pos);
					if (entry != null) 
					{
						// The host handles the tap first, then the check mark is refreshed from
						// the host's selection state, so a selection change made in doNavigation
						// shows without a full rebind.
						_context.doNavigation(entry);										

						if( _context.isSelected(entry) )
							getHolder().check.setVisibility(View.VISIBLE);
						else
							getHolder().check.setVisibility(View.GONE);
					}
				}
			});
			
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				private int pos = position;
				@Override
		        public boolean onLongClick(View v) {
					FileEntry entry = (FileEntry)getItem(pos);
					if (entry != null) 
					{
						_context.doLongNavigation(entry);										
					}
					
		            // Returning true consumes the long press, so the ordinary click listener does
		            // not fire as well.
		            return true;
		        }
			});			
		} 
		else 
		{
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
		}
		
		// Display the contents
    	if (_entries.size() > 0) 
    	{    
    		FileEntry entry = _entries.get(position);    	
    		// With extensions hidden only the display name shows; otherwise the extension is
    		// appended directly, with no separator added here.
    		if( _hideExtensions )
    		{
    			holder.fileName.setText(entry.getDisplayName());
    		}
    		else
    		{
	    		String name = entry.getDisplayName() + entry.getExtension();
	    		holder.fileName.setText(name);						    		
    		}
    		// Date and thumbnail are shown again and the duration hidden, because a recycled row
    		// may come from the placeholder or from a video.
    		holder.fileDate.setVisibility(View.VISIBLE);
    		holder.thumbnail.setVisibility(View.VISIBLE);
    		holder.duration.setVisibility(View.INVISIBLE);
    			
    		if( _context.isSelected(entry) )
				holder.check.setVisibility(View.VISIBLE);
			else
				holder.check.setVisibility(View.GONE);
    		
    		if( entry.isDirectory() ) 
    		{    			
				// Directory icon
				holder.fileSize.setText("");
				holder.fileSize.setVisibility(View.INVISIBLE);
				holder.arrowImage.setVisibility(View.VISIBLE);
				holder.arrowImage.setImageResource(R.drawable.arrow);
				holder.thumbnail.setImageResource(R.drawable.folder);
				holder.thumbnail.setVisibility(View.VISIBLE);
    		}
    		else
    		{
				// Some sort of file gets the file size information
				String size = entry.getFileSize();				
				holder.fileSize.setText(size);
				holder.fileSize.setVisibility(View.VISIBLE);
				holder.arrowImage.setVisibility(View.INVISIBLE);
				
				// Requests a 256 by 256 center-cropped thumbnail. When none exists, audio entries
				// get the music placeholder and other files show no image.
				Bitmap thumbImage = entry.getThumbnail(256, 256, ThumbnailScaleType.TST_CenterCrop);			
				if( thumbImage != null )
				{
					holder.thumbnail.setImageBitmap(thumbImage);
					holder.thumbnail.setVisibility(View.VISIBLE);
				}
				else if (entry.isAudio())
				{
					holder.thumbnail.setImageResource(R.drawable.music_thumb);
					holder.thumbnail.setVisibility(View.VISIBLE);					
				}						
				else
				{
					holder.thumbnail.setVisibility(View.INVISIBLE);									
				}
				
				// Video?  Show the duration.  And the data rate if available.
				if( entry.isSupportedVideo() && (thumbImage != null) )
				{
					// Reached only for supported videos that produced a thumbnail. The duration is
					// in milliseconds, and a zero or negative value leaves the badge hidden while
					// its colours below are still set.
					long time = entry.getVideoDuration();	// time in milliseconds										    					
    				
	 				if( time > 0 )
	    			{
	 					String fullTime;
	 					
	    				// Splits milliseconds into clock fields: 3,725,000 ms is 3725 s, giving
	    				// seconds 5, minutes 2 and hours 1.
	    				int seconds = (int) (time / 1000) % 60 ;					    				
	    				int minutes = (int) ((time / (1000*60)) % 60);
	    				int hours   = (int) ((time / (1000*60*60)) % 24);
	    				
	    				// Hours appear only when nonzero, and minutes lose their leading zero: the
	    				// example above prints 1:02:05, while 45,000 ms prints 0:45.
	    				if( hours > 0 )
	    				{
	    					fullTime = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	    				}
	    				else if( minutes > 0 )
	    				{
	    					fullTime = String.format(Locale.US, "%d:%02d", minutes, seconds);
	    				}
	    				else
	    				{
	    					fullTime = String.format(Locale.US, "0:%02d", seconds);
	    				}
	    				
	    				holder.duration.setText(fullTime);	    				
	    				holder.duration.setVisibility(View.VISIBLE);
	    			}		 				
	 				
    				// Bitrate shows a color code
	 				holder.duration.setBackgroundColor(0x88000000);
					holder.duration.setTextColor(0xFFFFFFFF);					
					
    				// The badge defaults to translucent black with white text. It is recoloured
    				// only when the entry reports a positive bitrate and a current device with
    				// settings exists.
    				long bitrate = entry.getVideoBitrate();
    				if( bitrate > 0 )
    				{    					
    					Device device = WearableSDK.getInstance().getCurrentDevice();
    					if( device != null )
    					{
    						ISettingsManager manager = device.getDeviceSettings();
    						if( manager != null )
    						{		
    							// The error threshold is tested before the warning one, and a
    							// threshold of zero or less disables its tier. With warn 8,000,000
    							// and error 12,000,000, a bitrate of 10,000,000 turns the badge
    							// yellow and 13,000,000 turns it red.
    							if( (bitrate > manager.getVideoBitrateError()) && manager.getVideoBitrateError() > 0 )
    							{
    				    			holder.duration.setBackgroundColor(0xAAFF0000);
    				    			holder.duration.setTextColor(0xFF000000);    							
    							}
    							else if( (bitrate > manager.getVideoBitrateWarn()) && manager.getVideoBitrateWarn() > 0 )
    							{
    				    			holder.duration.setBackgroundColor(0xAAFFFF00);
    				    			holder.duration.setTextColor(0xFF000000);    								
    							}
    						}
    					}
    				}
				}
    		}
    		
			// A missing modification date blanks the field, so the row does not keep a recycled
			// row's text.
			Date date = entry.getLastModifiedDate();			
			if( date != null )
			{
				holder.fileDate.setText(dateFormat.format(date));
			}
			else
			{
				holder.fileDate.setText("");				
			}
    	}    	
		else
		{
			// Placeholder row for an empty list, where the folder-empty text is the main visible
			// content.
			holder.fileSize.setVisibility(View.INVISIBLE);
			holder.arrowImage.setVisibility(View.INVISIBLE);
			holder.fileDate.setVisibility(View.INVISIBLE);
			holder.fileName.setText(R.string.folderEmpty);
			holder.thumbnail.setVisibility(View.INVISIBLE);					
		}
		
		// Alternates two background selectors by position parity, giving striped rows.
		if( position % 2 == 0 )
			holder.layout.setBackgroundResource(R.drawable.listselector);
		else
			holder.layout.setBackgroundResource(R.drawable.listselector_other);
		
		return convertView;
	}
	
	public Filter getFilter() { return null; }	
	
    /**
     * Sorts _entries in place under the lock by the key in sorted: "name", "extension", "date", or
     * any other string for size. The folders-first check returns before the direction is applied,
     * so folders stay above files even when sortAscending is false.
     */
    public void setSortingValues(final String sorted, final boolean sortAscending, final boolean foldersFirst)
    {
		synchronized (_entriesLock) {
			try {
				// Sort the entries by the chosen field, optionally with folders
				// displayed above files
				Collections.sort( _entries, new Comparator<FileEntry>() {
					// Uses a Collator for the default locale, so name comparisons follow locale
					// rules rather than raw character codes.
					final Collator _collator = Collator.getInstance();
					@Override
					public int compare(FileEntry lhs, FileEntry rhs) {
						// Directory first?
						if( foldersFirst )
						{
							if( lhs.isDirectory() && !rhs.isDirectory() )
								return -1;
							else if( !lhs.isDirectory() && rhs.isDirectory() )
								return 1;
						}

						int comparison = 0;
						if( sorted.equals("name"))
						{
							String left = lhs.getDisplayName() + lhs.getExtension();
							String right = rhs.getDisplayName() + rhs.getExtension();
							
							comparison = _collator.compare(left, right);
						}
						else if( sorted.equals("extension"))
						{
							// The extension leads the key, so entries group by extension and then
							// order by name within each group.
							String left = lhs.getExtension() + lhs.getDisplayName();
							String right = rhs.getExtension() + rhs.getDisplayName();
							comparison =  _collator.compare(left, right);
						}
						else if( sorted.equals("date"))
						{
							// An entry with no date sorts before every dated entry.
							if( (lhs.getLastModifiedDate() != null) && (rhs.getLastModifiedDate() != null) )
								comparison = lhs.getLastModifiedDate().compareTo(rhs.getLastModifiedDate());
							else if( lhs.getLastModifiedDate() != null )
								comparison = 1;
							else if( rhs.getLastModifiedDate() != null )
								comparison = -1;
							else
								comparison = 0;								
						}
						else
						{
							// Sort by file size unless it is a folder to a folder (alphabetize)
							if( lhs.isDirectory() && rhs.isDirectory() )
							{
								String left = lhs.getDisplayName() + lhs.getExtension();
								String right = rhs.getDisplayName() + rhs.getExtension();
								
								comparison = _collator.compare(left, right);							
							}
							else
							{
								// Compares content lengths for every pair that is not two folders,
								// including a folder against a file when foldersFirst is false.
								comparison = Long.valueOf(lhs.getContentLength()).compareTo(rhs.getContentLength());
							}
						}
						
						// Descending order negates the result, which in date sorting also moves
						// undated entries to the end.
						if( sortAscending == false )
							comparison *= -1;
						
						return comparison;
					}
				});
			} catch (Exception e) {
				// A failing comparison is only logged and the method returns normally, so callers
				// get no error signal.
				Log.d("WearableSDK", "FileListAdapter::setSortingValues() -- Exception sorting directory entries " + e.toString());
			}
		}
    }    
}
