package com.lorberia.sdk.data.gallery;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.VideoMetadataTag;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery Data: GalleryManager - Creates and tracks the items in the local gallery system
 * 
 * This manager handles all management of the gallery system on the local device. It 
 * tracks which galleries exist and how they look. It allows the user to select galleries,
 * and individual pieces of data. This manager also allows us to 
 * configure how we are looking at and tracking the gallery information on the local
 * device.
 */
public class GalleryManager {

	
	/*  _galleryItems - The pieces of gallery data associated with the local device */
	private ArrayList<GalleryItem> _galleryItems;
	
	/*  _includePhotos - Whether or not to load images into the gallery system */
	private boolean _includePhotos;
	
	/*  _includeVideos - Whether or not to load videos into the gallery system */
	private boolean _includeVideos;
	
	/**
	 * Default Constructor
	 */
	public GalleryManager() {
		_galleryItems = new ArrayList<GalleryItem>();
		_includePhotos = _includeVideos = true;
	}
	
	/**
	 * Constructor
	 * @param includePhotos Whether or not to include photos in the manager
	 * @param includeVideos Whether or not to include videos in the manager
	 */
	public GalleryManager(boolean includePhotos, boolean includeVideos) {
		_galleryItems = new ArrayList<GalleryItem>();
		_includePhotos = includePhotos;
		_includeVideos = includeVideos;
	}
	
	/**
	 * numberOfGalleries() - Report the number of individual galleries in 
	 * 						 the gallery system
	 * @return The number of individual galleries in the gallery
	 */
	public int numberOfGalleries() {
		return _galleryItems.size();
	}
	
	/**
	 * getGalleries() - Retrieves the galleries system 
	 * @return The galleries in this manager
	 */
	public List<GalleryItem> getGalleries() {
		return _galleryItems; 
	}
	
	/**
	 * numberOfGalleriesSelected() - Report the number of galleries that are
	 * 								 currently selected
	 * @return The number of selected galleries in the manager
	 */
	public int numberOfGalleriesSelected() {
		int count = 0;
		for(GalleryItem item : _galleryItems) {
			if(item.isSelected())
				count++;
		}
		return count;
	}
	
	/**
	 * numberOfItemsSelected() - Retrieve the total number of items that are
	 * 							 selected across all galleries
	 * @return The number of items that are currently selected
	 */
	public int numberOfItemsSelected() {
		int count = 0;
		for(GalleryItem gallery : _galleryItems) {
			// Counts item flags only. A selected gallery whose items are unselected adds nothing.
			count += gallery.numberOfItemsSelected();
		}
		return count;
	}
	
	/**
	 * selectAll() - Select all of the galleries in the manager
	 */
	public void selectAll() {
		// Marks the gallery and every item in it. deselectAll mirrors this.
		for(GalleryItem i : _galleryItems) {
			i.select();
			i.selectAll();
		}
	}
	
	/**
	 * deselectAll() - Deselect all of the galleries in the manager
	 */
	public void deselectAll() {
		for(GalleryItem i : _galleryItems) {
			i.deselect();
			i.deselectAll();
		}
	}
	
	/**
	 * processGalleryData() - Retrieves the gallery data from the inner workings of the 
	 * 						  underlying operating system
	 */
	public void processGalleryData() {
		
		// Each call rebuilds from scratch with new item objects, so any earlier gallery or item
		// selection is lost.
		_galleryItems.clear();

		/* Retrieve the images from the MediaStore */
		if(_includePhotos) {
			
			String columns[] = new String[] {
					MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA,
					MediaStore.Images.Media.ORIENTATION,
	                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			};
			Uri ext = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// This goes in the sort-order slot of query, not a grouping clause. Rows come sorted
			// by bucket name, and addItem does the grouping into galleries.
			String groupBy = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
			Log.d("WearableSDK", "GalleryManager::processGalleryData() - Getting Image Cursor");
			Cursor cur = WearableSDK.getInstance().getApplication().getContentResolver().query(ext,columns,"",null,groupBy);
			Log.d("WearableSDK", "GalleryManager::processGalleryData() - Have Image Cursor");
			String gallery = null;
			String data = null;
			String _tempOrientation = null;
			int orientation = 0;
			int columnIndex = 0;
			int hash = 0;

			if(cur != null) {
				Log.d("WearableSDK", "GalleryManager::processGalleryData() - Image Query Count = " + cur.getCount());

				/*  Extract the individual data elements from the cursor and store them in our localized galleries */
				try {
				if(cur.moveToFirst()) {
					columnIndex = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int idIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns._ID);
					int dataIndex = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					int orientationIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

					do {
						gallery = cur.getString(columnIndex);
						hash = cur.getInt(idIndex);
						data = cur.getString(dataIndex);
						_tempOrientation = cur.getString(orientationIndex);
						// Reset on each row so a missing or non-numeric orientation reads as 0,
						// not the previous row's value.
						orientation = 0;
						
						if(_tempOrientation != null) {
							try {
								orientation = Integer.parseInt(_tempOrientation);
							} catch (NumberFormatException ex) {
								orientation = 0;
							}
						}

						/* Verify the file in the cursor exists before adding to the gallery */
						if(new File(data).exists())
							this.addItem(GalleryImageItemTypes.GIT_Image,gallery,hash,data,orientation);
						
						// Throttle the loading of gallery-items to prevent over-processing by the system
						try { Thread.sleep(2); } catch (Exception e) {}
					} while (cur.moveToNext());
				}
				// The cursor is closed even when empty. In that case moveToFirst returned false
				// and no rows were read.
				} finally {
					cur.close();
				}
			} else
				Log.e("WearableSDK", "GalleryManager::processGalleryData() - Image Query Count is zero/null");
		}

		/* Retrieve the videos from the MediaStore */
		if(_includeVideos) {

			String columns[] = new String[] {
					MediaStore.Video.VideoColumns._ID,
					MediaStore.Video.VideoColumns.DATA,
	                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
			};
			Uri ext = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String groupBy = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
			Cursor cur = WearableSDK.getInstance().getApplication().getContentResolver().query(ext,columns,"",null,groupBy);
			String gallery = null;
			String data = null;
			int columnIndex = 0;
			int hash = 0;
			
			/*  Extract the individual data elements from the cursor and store them in our localized galleries */
			if(cur != null) {
				Log.d("WearableSDK", "GalleryManager::processGalleryData() - Video Query Count = " + cur.getCount());
				
				try {
				if (cur.moveToFirst()) {
					columnIndex = cur.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
					int idIndex = cur.getColumnIndex(MediaStore.Video.VideoColumns._ID);
					int dataIndex = cur.getColumnIndex(MediaStore.Video.VideoColumns.DATA);

					do {
						gallery = cur.getString(columnIndex);
						hash = cur.getInt(idIndex);
						data = cur.getString(dataIndex);

						// Rows whose file is gone from disk are skipped. Videos get orientation 0
						// because no orientation column is queried.
						if(new File(data).exists())
							this.addItem(GalleryImageItemTypes.GIT_Movie,gallery,hash,data,0);

						// Two milliseconds per row means 1,000 videos add at least 2 seconds to
						// the load, on whichever thread calls this.
						try { 
							Thread.sleep(2);
						} catch (Exception e) {
							
						}
					} while (cur.moveToNext());
				}
				} finally {
					cur.close();
				}
			} else
				Log.e("WearableSDK", "GalleryManager::processGalleryData() - Video Query Count is zero/null");
		}
	}
	
	/**
	 * selectedItemsToFileEntries() - Convert the selected items to individual FileEntry objects
	 * @return A list of FileEntry objects for the selected items
	 */
	public ArrayList<FileEntry> selectedItemsToFileEntries() {
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		// Order is galleries, then items within each. Each call builds new FileEntry objects from
		// the current file state.
		for(GalleryItem galleryItem : _galleryItems) {
			ArrayList<GalleryImageItem> items = galleryItem.selectedItems();
			for(GalleryImageItem i : items) 
				entries.add(i.toFileEntry());
		}
		return entries;
	}
	
	/**
	 * itemsToFileEntries() - Convert the items in this gallery into FileEntry objects
	 * @return The items in this gallery as FileEntry objects
	 */
	public ArrayList<FileEntry> itemsToFileEntries() {
		ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
		for(GalleryItem galleryItem : _galleryItems) {
			ArrayList<GalleryImageItem> items = galleryItem.getItems();
			for(GalleryImageItem i : items) 
				entries.add(i.toFileEntry());
		}
		return entries;
	}
	
	/**
	 * findGalleryWithName() - Locate the gallery-item with the specified name
	 * @param name The name of the gallery to locate
	 * @return The gallery-item with this name
	 */
	public GalleryItem findGalleryWithName(String name) {
		
		for(GalleryItem i : _galleryItems) {
			if(i.getName().equals(name))
				return i;
		}
		return null;
	}
	
	/**
	 * addItem() - Add the specified item to the specified galler with the specified paramters
	 * @param type The type of item
	 * @param gallery The name of the gallery to add
	 * @param id The ID of the element to add
	 * @param itemPath The path to the file to add to the gallery
	 * @param orientation The orientation of the image
	 */
	private void addItem(GalleryImageItemTypes type, String gallery, int id, String itemPath, int orientation) {
		
		GalleryItem item = null;
		
		/* Find the Gallery-Item Object in our internal cache, otherwise create one */
		for(GalleryItem galleryItem : _galleryItems) {
			// Galleries match by exact bucket display name, so same-named buckets in different
			// folders merge into one gallery. The lookup scans every gallery for each added item.
			if(galleryItem.getName().equals(gallery)) {
				item = galleryItem;
				break;
			}
		}
		
		/* Create the item if one was not found */
		if(item == null) {
			item = new GalleryItem(gallery);
			_galleryItems.add(item);
		}
		
		if(type == GalleryImageItemTypes.GIT_Movie) {
			
			/* We create a temporary GalleryImageItem object so that we can create a FileEntry object. We
			   then use the FileEntry object to extract more metadata from the path. This saves us the 
			   hassle of recalculating the file size, or extracting certain paramters from the file
			 */
			GalleryImageItem temp = new GalleryImageItem(type, id, itemPath, orientation, -1, -1);
			// The entry supplies the file length that getVideoMetadataTag needs for its bitrate
			// estimate.
			FileEntry entry = temp.toFileEntry();
			VideoMetadataTag tag = this.getVideoMetadataTag(itemPath, entry);
			
			/* Add the item to the main gallery-item object */
			if(tag != null) {
				temp.setMovieBitrate(tag.getBitrate());
				temp.setMovieDuration(tag.getDuration());
			}
			item.addItemToGallery(temp);
			
		} else {
			item.addItemToGallery(new GalleryImageItem(type, id, itemPath, orientation, -1, -1));
		}
		
	}
	
	/**
	 * getVideoMetadataTag() - Retrieve metadata for a video from the local system
	 * @param pathOrURL The local filesystem path to the video
	 * @param entry The FileEntry object associated with the video
	 * @return A method containing the video metadata informatio 
	 */
	@SuppressLint("NewApi")
	private VideoMetadataTag getVideoMetadataTag(String pathOrURL, FileEntry entry) {
		VideoMetadataTag tag = null;
		
		/* Some of the metadata extraction that we perform on files is api level 10+ 
		 * compatible only, so we can't perform it until then.
		 */
		if(Build.VERSION.SDK_INT < 10)
			return tag;
		
		MediaMetadataRetriever r = null;
		FileInputStream stream = null;
		
		try {
		
			/* Generate a new retriever to locate the metadata for the file in question */
			r = new MediaMetadataRetriever();
			File f = new File(pathOrURL);
			if(!f.exists())
				return tag;
			
			stream = new FileInputStream(f);
			r.setDataSource(stream.getFD());
			
			long br = 0;
			long dur = 0;
			String extractor = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The bitrate key needs API 14. On 10 to 13 the bitrate is always estimated from size
			// and duration.
			if(Build.VERSION.SDK_INT >= 14) {
				String extractor2 = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
				
				if(extractor2 != null)
					br = Long.parseLong(extractor2);
			}
			
			// The retriever reads through the descriptor, so the stream is closed only after both
			// keys have been extracted.
			stream.close();
			if(extractor != null)
				dur = Long.parseLong(extractor);
			
			if(dur != 0 && br == 0) // Approximate the bitrate if we only have the duration but not the bitrate
				br = (entry.getContentLength() * 8L * 1000L) / dur;

			// A tag is returned only when both values are non-zero. Otherwise the caller keeps -1
			// in place.
			if(br == 0 || dur == 0)
				return null;
			
			tag = new VideoMetadataTag(entry.getPath(),br,dur);
			
		} catch(Exception ex) {
			// Unparseable numbers, unreadable files and retriever failures all end here and return
			// null.
			Log.e("WearableSDK", "GalleryManager::getVideoMetadataTag() - Error extracting metadata from " + pathOrURL);
			Log.e("WearableSDK", "GalleryManager::getVideoMetadataTag() - Exception: " + ex);
		} finally {
			if(r != null) {
				try { r.release(); } catch (Exception e) {}
			}
			if(stream != null) {
				try { stream.close(); } catch (Exception e) {}
			}
		}
		return tag;
	}
      
}
