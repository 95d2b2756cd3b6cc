/*
 * Receives, in one call, the whole list of picture items a task gathered.
 */
package com.AlraRel.tasks;

import com.AlraRel.ui.PictureItem;

import java.util.ArrayList;

public interface ILocalPictureItemTaskHandler
{
	public void pictureItems(ArrayList<PictureItem> items);
}
