/*
 * Supplies the picture items a task loads, and receives each item's progress updates.
 */
package com.AlraRel.tasks;

import com.AlraRel.ui.PictureItem;

import java.util.List;

public interface IDevicePictureItemTaskHandler
{
	public List<PictureItem> getPictureItems();
	
	public void updatePictureItem(PictureItem item);
}
