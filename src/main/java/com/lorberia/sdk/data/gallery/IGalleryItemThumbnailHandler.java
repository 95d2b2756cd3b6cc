package com.lorberia.sdk.data.gallery;

import android.graphics.Bitmap;
import android.os.Parcelable;

/**
 * Gallery Data: IGalleryItemThumbnailHandler - Interface for gallery items
 *				that can provide a thumbnail
 */
public interface IGalleryItemThumbnailHandler extends Parcelable {
		
		/*	getID() - Retrieves the internal ID of the gallery item
		 *  @return The internal gallery ID of this item, this is a unique ID
		 *			which can be looked up in the MediaStore of the specified system
		 */
		public int getID();
		
		/*  getThumbnail() - Returns a Bitmap object that represents a thumbnail
		 *					 for the item. 
		 */
		public Bitmap getThumbnail();
}
