/*
 * Binds FileEntry objects to rows of a list shown while choosing where to move the items passed to
 * the constructor. Only folders that are not themselves among those items get a click listener,
 * which hands the folder to the IMoveAdapterHandler's doNavigation. Files, and folders being
 * moved, are drawn greyed and faded with no listener. setEntries swaps the list and
 * setSortingValues sorts it in place under one lock; neither calls notifyDataSetChanged, so the
 * host must. Because rows are recycled, getView sets text colours, thumbnail alpha and the click
 * listener again for each entry it binds.
 */
package com.AlraRel.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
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

public class MoveListAdapter extends BaseAdapter implements Filterable 
{   
    /**
     * Caches a row's child views in its tag, so a recycled row skips the findViewById lookups.
     */
    static class FileViewHolder 
    {
    	RelativeLayout layout;
    	TextView fileName;
    	TextView fileSize;
    	TextView fileDate;
    	ImageView thumbnail;
    	ImageView arrowImage;
    	TextView duration;
    }      
    
    protected LayoutInflater _inflater;
    protected IMoveAdapterHandler _context;
    protected List<FileEntry> _entries;
    /**
     * The entries being moved; only the directories among them are excluded as navigation targets.
     * A null list excludes nothing.
     */
    private List<FileEntry> _movingItems;
    
    private boolean _hideExtensions;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd h:mm a");    
    /**
     * Guards the replacement of _entries in setEntries and the in-place sort in setSortingValues.
     */
    private final Object _entryLock = new Object();
	    
    /**
     * Keeps the given moving list by reference. The entries start empty, so the folder-empty row
     * shows until setEntries is called.
     */
    public MoveListAdapter(IMoveAdapterHandler context, boolean hideExtensions, List<FileEntry> items) 
    { 
    	_inflater = LayoutInflater.from(context.getActivityContext());
    	_context = context;
    	_entries = new ArrayList<FileEntry>();
    	_hideExtensions = hideExtensions;
    	_movingItems = items;
    }
        
    public void setHideExtensions(boolean hideExtensions)
    {
    	_hideExtensions = hideExtensions;
    }
    
    /**
     * Keeps the caller's list itself, so setSortingValues later reorders that same list. Null
     * becomes a new empty list.
     */
    public void setEntries(List<FileEntry> entries)
    {
    	synchronized (_entryLock) {
			if( entries == null)
				_entries = new ArrayList<FileEntry>();
			else
				_entries = entries;
		}
    }
    
    /**
     * Compares the path with each moving directory's getFullUrl(false, false) by exact string
     * equality and stops at the first match. Files in the moving list never match, and a folder
     * nested inside a moving folder matches only if its path is equal.
     */
    private boolean isPartOfMove(String path)
    {
    	boolean partOfMove = false;
    	if( _movingItems != null )
    	{
	    	for( FileEntry source : _movingItems )
	    	{
	    		if( source.isDirectory() && (source.getFullUrl(false, false).equals(path)) )
	    		{
	    			partOfMove = true;
	    			break;
	    		}
	    	}
    	}
    	
    	return partOfMove;
    }
    
    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) 
    {
    	FileViewHolder holder;
    	if( convertView == null)
    	{
    		convertView = _inflater.inflate(R.layout.move_adapter_content, null);
    		holder = new FileViewHolder();
    		holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
    		holder.fileSize = (TextView) convertView.findViewById(R.id.size);
    		holder.fileDate = (TextView) convertView.findViewById(R.id.date);
    		holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrowIcon);
    		holder.layout = (RelativeLayout) convertView.findViewById(R.id.lineItem);
    		holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
    		holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		holder.duration = (TextView) convertView.findViewById(R.id.durationText);
    		convertView.setTag(holder);
    	}
    	else
    	{
    		// Recycled rows reuse the holder stored in their tag.
    		holder = (FileViewHolder) convertView.getTag();
    	}
    	    	
		// Display the contents
    	if (_entries.size() > 0) 
    	{    
    		FileEntry entry = _entries.get(position);    	
    		if( _hideExtensions )
    		{
    			holder.fileName.setText(entry.getDisplayName());
    		}
    		else
    		{
	    		holder.fileName.setText(entry.getDisplayName() + entry.getExtension());						    		
    		}
    		// Resets visibility because a recycled row may come from the placeholder or from a
    		// video entry.
    		holder.fileDate.setVisibility(View.VISIBLE);
    		holder.thumbnail.setVisibility(View.VISIBLE);
    		holder.duration.setVisibility(View.INVISIBLE);
    		    			
    		if( entry.isDirectory() ) 
    		{    			
    			// A folder that is itself being moved gets no listener and is drawn grey with its
    			// icon faded to alpha 50, so it cannot be opened as a destination.
    			if( isPartOfMove(entry.getFullUrl(false, false)) )
    			{
    				convertView.setOnClickListener(null);
    				
    				holder.fileName.setTextColor(Color.GRAY);
    				holder.fileSize.setTextColor(0xFF666666);
    				holder.fileDate.setTextColor(0xFF666666);
    				
					holder.fileSize.setText("");
					holder.fileSize.setVisibility(View.INVISIBLE);
					holder.arrowImage.setVisibility(View.VISIBLE);
					holder.arrowImage.setImageResource(R.drawable.arrow);
					holder.thumbnail.setImageResource(R.drawable.folder);
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.thumbnail.setAlpha(50);
    			}
    			else
    			{
    				// Other folders get a listener that reads the entry again at click time;
    				// getItem returns null for a position past the end, and the tap is then
    				// ignored.
    				convertView.setOnClickListener(new View.OnClickListener() {
						private int pos = position;
						public void onClick(View v) 
						{
							FileEntry entry = (FileEntry)getItem(pos);
							if (entry != null) 
							{
								_context.doNavigation(entry);																				
							}
						}
					});
    				
    				// A white name and full alpha restore a row that may last have shown a greyed
    				// entry.
    				holder.fileName.setTextColor(Color.WHITE);
    				holder.fileSize.setTextColor(Color.GRAY);
    				holder.fileDate.setTextColor(0xFF666666);
    				
					holder.fileSize.setText("");
					holder.fileSize.setVisibility(View.INVISIBLE);
					holder.arrowImage.setVisibility(View.VISIBLE);
					holder.arrowImage.setImageResource(R.drawable.arrow);
					holder.thumbnail.setImageResource(R.drawable.folder);
					holder.thumbnail.setVisibility(View.VISIBLE);
					holder.thumbnail.setAlpha(255);
    			}
    		}
    		else
    		{
    			// Files are not move targets: they are greyed, unclickable, and their thumbnail is
    			// faded.
    			holder.fileName.setTextColor(Color.GRAY);
    			holder.fileSize.setTextColor(0xFF666666);
    			holder.fileDate.setTextColor(0xFF666666);
    			
    			convertView.setOnClickListener(null);
    			
				// Some sort of file gets the file size information
				String size = entry.getFileSize();				
				holder.fileSize.setText(size);
				holder.fileSize.setVisibility(View.VISIBLE);
				holder.arrowImage.setVisibility(View.INVISIBLE);
				
				// Requests a 256 by 256 center-cropped thumbnail. Unlike FileListAdapter, there is
				// no audio placeholder, so files without a thumbnail show no image.
				Bitmap thumbImage = entry.getThumbnail(256, 256, ThumbnailScaleType.TST_CenterCrop);			
				if( thumbImage != null )
				{
					holder.thumbnail.setImageBitmap(thumbImage);
					holder.thumbnail.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.thumbnail.setVisibility(View.INVISIBLE);									
				}
				
				holder.thumbnail.setAlpha(50);
				
				// Video?  Show the duration.  And the data rate if available.
				if( entry.isSupportedVideo() && (thumbImage != null) )
				{
					// Reached only for supported videos with a thumbnail. The duration is in
					// milliseconds, and a zero or negative value keeps the badge hidden.
					long time = entry.getVideoDuration();	// time in milliseconds										    					
    				
	 				if( time > 0 )
	    			{
	 					String fullTime;
	 					
	    				// 3,725,000 ms is 3725 s, giving seconds 5, minutes 2 and hours 1, which
	    				// prints 1:02:05; 45,000 ms prints 0:45.
	    				int seconds = (int) (time / 1000) % 60 ;					    				
	    				int minutes = (int) ((time / (1000*60)) % 60);
	    				int hours   = (int) ((time / (1000*60*60)) % 24);
	    				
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
	 				// The default badge uses grey text, matching the dimmed file row.
	 				holder.duration.setTextColor(0xFF666666);
					
	 				long bitrate = entry.getVideoBitrate();
    				if( bitrate > 0 )
    				{    					
    					Device device = WearableSDK.getInstance().getCurrentDevice();
    					if( device != null )
    					{
    						ISettingsManager manager = device.getDeviceSettings();
    						if( manager != null )
    						{		
    							// The error tier is checked before the warning tier, and a
    							// threshold of zero or less disables its tier. With warn 8,000,000
    							// and error 12,000,000, a bitrate of 10,000,000 gives yellow.
    							// These fills are more translucent than FileListAdapter's.
    							if( (bitrate > manager.getVideoBitrateError()) && manager.getVideoBitrateError() > 0 )
    							{
		    	    				holder.duration.setBackgroundColor(0x66FF0000);
		    	    				holder.duration.setTextColor(0xFF000000);
    							}
    							else if( (bitrate > manager.getVideoBitrateWarn()) && manager.getVideoBitrateWarn() > 0 )
    							{
		    	    				holder.duration.setBackgroundColor(0x66FFFF00);
		    	    				holder.duration.setTextColor(0xFF000000);	    								
    							}
    						}
    					}
    				}
				}
    		}
    		
			// A missing date blanks the field, so the row does not keep a recycled row's text.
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
			// Placeholder row for an empty list; clearing the listener stops a recycled folder row
			// from staying clickable.
			holder.fileSize.setVisibility(View.INVISIBLE);
			holder.arrowImage.setVisibility(View.INVISIBLE);
			holder.fileDate.setVisibility(View.INVISIBLE);
			holder.fileName.setText(R.string.folderEmpty);
			holder.duration.setVisibility(View.INVISIBLE);
			holder.thumbnail.setVisibility(View.INVISIBLE);	
			convertView.setOnClickListener(null);
		}
		
		// Alternates two background selectors by position parity for striped rows.
		if( position % 2 == 0 )
			holder.layout.setBackgroundResource(R.drawable.listselector);
		else
			holder.layout.setBackgroundResource(R.drawable.listselector_other);
		
		return convertView;
	}
	
	public Filter getFilter() { return null; }	
	
	public long getItemId(int position) 
    {
    	return 0;
    }
    
    /**
     * Reports one row for an empty list so getView can draw the folder-empty message at position
     * 0.
     */
    public int getCount() 
    {
    	int size = _entries.size();
    	if( size == 0)
    		size = 1;
    	return size;
    }

    /**
     * Returns null instead of throwing for an out-of-range position, such as the placeholder row
     * or a stale click.
     */
    public Object getItem(int position) 
    {
    	Object item = null;
    	try {
    		item = _entries.get(position);
    	} catch( Exception e ) {}
    	
    	return item;
    }
    
    /**
     * Sorts in place under the lock by "name", "extension", "date", or size for any other key.
     * Folders-first returns before the descending flip, so folders stay on top in both directions.
     */
    public void setSortingValues(final String sorted, final boolean sortAscending, final boolean foldersFirst)
    {
		synchronized (_entryLock) {
			try {
				// Sort the entries by the chosen field, optionally with folders
				// displayed above files
				Collections.sort( _entries, new Comparator<FileEntry>() {
					// Uses a Collator for the default locale, so names compare by locale rules
					// rather than raw character codes.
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
							// order by name.
							String left = lhs.getExtension() + lhs.getDisplayName();
							String right = rhs.getExtension() + rhs.getDisplayName();
							comparison =  _collator.compare(left, right);
						}
						else if( sorted.equals("date"))
						{
							// An entry with no date sorts before every entry that has one.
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
						
						// Negating the result for descending order also puts undated entries last
						// in date sorting.
						if( sortAscending == false )
							comparison *= -1;
						
						return comparison;
					}
				});
			} catch (Exception e) {
				// A failing comparison is only logged, so the caller gets no error signal.
				Log.d("WearableSDK", "MoveListAdapter::setSortingValues() -- Exception sorting directory entries " + e.toString());
			}
		}
    }
}
