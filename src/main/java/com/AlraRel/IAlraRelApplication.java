/*
 * Declares the application-wide contract: mostly setter and getter pairs for shared session state
 * such as the current directory, selections, activity and flags, plus initialisation, settings
 * access, audio notifications, version details and connectivity checks. Only signatures are given,
 * so storage and lifetime belong to the implementing class.
 */
package com.AlraRel;

import android.app.Activity;
import android.net.Uri;

import com.AlraRel.data.DirectoryItem;
import com.AlraRel.data.IClientSettingsManager;
import com.AlraRel.ui.PictureItem;
import com.lorberia.sdk.data.FileEntry;

import java.io.File;
import java.util.List;

public interface IAlraRelApplication
{
   void setIntentFile(Uri uri);
   Uri getIntentFile();

   void pushCurrentDirectory( DirectoryItem directory );
   /**
    * Returns void, so the removed item is not handed back; read it with getCurrentDirectory first
    * if it is needed.
    */
   void popCurrentDirectory();
   DirectoryItem getCurrentDirectory();

   void setSelectedItems(List<FileEntry> entries);
   List<FileEntry> getSelectedItems();

   void setUpdatingFirmware(boolean isUpdating);
   boolean isUpdatingFirmware();
   void setFirmwareCheck(boolean checked);
   boolean    didFirmwareCheck();

   void setSelectedPictureItems(List<PictureItem> items);
   List<PictureItem> getSelectedPictureItems();

   void setCurrentActivity( Activity activity );
   Activity getCurrentActivity();

   void setSelectedFiles(List<File> files);
   List<File> getSelectedFiles();

   void setCurrentFileEntry(FileEntry entry);
   FileEntry getCurrentFileEntry();

   /**
    * Takes the flags as one int; the INIT_FLAGS_* constants are separate bits, so 0x1 | 0x2 = 3
    * carries both.
    */
   void clientInit(int flags);

   void setDisableWifiOnExitFlag(boolean on);
   boolean getDisableWifiOnExitFlag();

   void updateBackgroundFlag();
   boolean wasInBackground() ;
   void clearBackgroundFlag();
   boolean needToWarnAboutConnectivitySettings();
   void setWasPlayingAudio(boolean wasPlaying);
   boolean wasPlayingAudio();

   void setImageIndex(int index);
   int getImageIndex();

   void setAudioIndex(int index);
   int getAudioIndex();

   IClientSettingsManager getClientSettings();

   void resetFileData();

   void    createAudioNotification(int type, String title);
   void    cancelAudioNotification(boolean wasConnectionLost);

   String getAppVersionName();
   int getAppVersionCode();

   boolean hasInternetConnection();
   boolean supportsSideLink();


}
