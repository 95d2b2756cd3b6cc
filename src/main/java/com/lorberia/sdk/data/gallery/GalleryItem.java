package com.lorberia.sdk.data.gallery;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Gallery Data: GalleryItem - Represents an individual gallery on the local device
 */
public class GalleryItem {

	/* _name - The name of this gallery */
	private String _name;
	
	/* _items - The media items in this gallery */
	private ArrayList<GalleryImageItem> _items;
	
	/* _selected - Whether or not this gallery is currently selected */
	private boolean _selected = false;
	
	/**
	 * Constructor
	 * @param name The name of the gallery that we are creating
	 */
	public GalleryItem(String name) {
		_items = new ArrayList<GalleryImageItem>();
		_name = name;
	}
	
	/**
	 * addItemToGallery() - Add an image (or movie) to this gallery
	 * @param item The item to add to the gallery
	 */
	public void addItemToGallery(GalleryImageItem item) {
		// Null is rejected up front so the loops below can call methods on every item. Duplicates
		// are not checked.
		if(item == null) 
			throw new IllegalArgumentException("item");
		
		_items.add(item);
	}
	
	/**
	 * selectedItems() - Retrieves a list of the currently selected gallery items in this gallery
	 * @return A list of the selected items in this gallery
	 */
	public ArrayList<GalleryImageItem> selectedItems() {
		// Builds a fresh list on each call, in gallery order. Changing the list leaves the gallery
		// alone, but the items inside are shared.
		ArrayList<GalleryImageItem> items = new ArrayList<GalleryImageItem>();
		
		for(GalleryImageItem image : _items) {
			if(image.isSelected())
				items.add(image);
		}
		return items;
	}
	
	/**
	 * getItems() - Retrieve the items in this gallery
	 * @return The gallery items in this gallery
	 */
	public ArrayList<GalleryImageItem> getItems() { 
		// Returns the live list, not a copy. Callers that add or remove here change this gallery
		// directly.
		return _items; 
	}
	
	/**
	 * findSingleItem() - Retrieve a pointer to the gallery-image item with the specified path
	 * @param path The path of the gallery item you are looking for
	 * @return The requested gallery-image item
	 */
	public GalleryImageItem findSingleItem(String path) {
		
		for (GalleryImageItem i : _items) {
			// The first exact, case-sensitive path match wins. A null argument never matches and
			// yields null.
			if(i.getPath().equals(path))
				return i;
		}
		
		return null;
	}

	/**
	 * getNumberOfItems() - Return the number of keys (images) in this gallery
	 * @return The number of images in the gallery
	 */
	public int getNumberOfItems() { return _items.size(); }
	
	/**
	 * getName() - Retrieve the name of this singular gallery
	 * @return The name of this subgallery
	 */
	public String getName() { return _name; }
	
	/**
	 * hasImage() - Check to see if this gallery has an image that we could load up for a 
	 * portion of the using the application
	 * @return <code>true</code> if our gallery has an image, <code>false</code> otherwise
	 */
	public boolean hasImage() { return (getNumberOfItems() == 0) ? false : true; }
	
	/**
	 * getThumbnail() - Get an icon for this gallery, we simply present the first image in the 
	 * 					gallery as the image for the gallery
	 * @return The thumbnail for this gallery
	 */
	public Bitmap getThumbnail() {
		if(!hasImage())
			return null;
		
		// The first item in insertion order, which follows the row order used when loading.
		GalleryImageItem image = _items.get(0);
		return image.getThumbnail();
	}
	
	/**
	 * isSelected() - Check to see if this gallery is selected
	 * @return <code>true</code> if this gallery is selected, <code>false</code> otherwise
	 */
	public boolean isSelected() { return _selected; }
	
	/**
	 * select() - Select this gallery
	 */
	public void select() {
		// Sets only the gallery's own flag. Item flags are untouched; selectAll covers the items.
		_selected = true;
	}
	
	/**
	 * deselect() - Deselect this gallery
	 */
	public void deselect() {
		_selected = false;
	}
	
	/**
	 * numberOfItemsSelected() - Retrieves a number value of the number of items in the
	 * 							 gallery that are currently selected
	 * @return The number of currently selected items in the gallery
	 */
	public int numberOfItemsSelected() {
		int count = 0;
		for(GalleryImageItem image : _items) {
			if(image.isSelected())
				count++;
		}
		return count;
	}
	
	/**
	 * selectAll() - Select all of the items in the gallery
	 */
	public void selectAll() {
		for(GalleryImageItem image : _items)
			image.select();
	}
	
	/**
	 * deselectAll() - Deselect all of the items in the gallery
	 */
	public void deselectAll() {
		for(GalleryImageItem image : _items)
			image.deselect();
	}
}
