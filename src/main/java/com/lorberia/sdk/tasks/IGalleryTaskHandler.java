package com.lorberia.sdk.tasks;

import com.lorberia.sdk.data.gallery.GalleryManager;

/**
* IGalleryTaskHandler provides stubs for interaction with a GalleryTask. An object interested in performing GalleryTask operations implements this interface.
 * 
 */
public interface IGalleryTaskHandler 
{
	/**
	 * Receives the gallery manager that was built on the background thread.
	 */
	void gallaryItems(final GalleryManager results);
}
