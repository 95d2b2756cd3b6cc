/*
 * Host callbacks for MoveListAdapter: the context for inflating rows and navigation into a tapped
 * folder.
 */
package com.AlraRel.ui;

import android.content.Context;

import com.lorberia.sdk.data.FileEntry;

public interface IMoveAdapterHandler 
{
	public void doNavigation(FileEntry entry);	
	public Context getActivityContext();
}
