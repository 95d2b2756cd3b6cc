/*
 * Host callbacks for FileListAdapter, which inflates rows from getActivityContext, forwards taps
 * and long presses to doNavigation and doLongNavigation, and reads isSelected.
 */
package com.AlraRel.ui;

import android.content.Context;
import android.view.WindowManager;

import com.lorberia.sdk.data.FileEntry;

public interface IFileAdapterHandler 
{
	public void doNavigation(FileEntry entry);	
	public void doLongNavigation(FileEntry entry);
	public boolean isSelected(FileEntry entry);
	public Context getActivityContext();
	public int getNumColumnsForDevice();
	public WindowManager getWindowManager();
	public void toggleSelect(FileEntry entry);
	public boolean isEntrySelected(FileEntry entry);
	public boolean isSelecting();
}
