/*
 * Moves or renames one file entry on a connected device, or renames a local file directly, and
 * reports the outcome to an IMoveRenameTaskHandler on the UI thread. Before any file work,
 * doInBackground checks a rename's new name against a fixed set of command strings; a match runs
 * that command (preference writes, SDK flag changes, a UDP packet, logcat capture) and skips the
 * rename. Otherwise the automatic backup is paused through the device's AutoBackupManager, the
 * destination URL is built from the entry's URL, the device's first card is checked, and the
 * hardware manager performs the move. onPostExecute and onCancelled both restart the backup, so
 * every pause is matched by a finish.
 */
package com.lorberia.sdk.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableSDK;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.Device;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.ImageCache;
import com.lorberia.sdk.impl.AutoBackupManager;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.impl.WearableSDK;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//   ==================================================================================
//   c l a s s   M O V E   R E N A M E   T A S K
//   ==================================================================================

/**
 The MoveRenameTask class launches the thread to move/rename a file.

 @see IMoveRenameTaskHandler

 */
public final class MoveRenameTask extends AsyncTask<Device, Void, Boolean> implements IProgressUpdate {
    //   ------------------------------------------------------------------------------
    //   n o n p u b l i c   m e m b e r s
    //   ------------------------------------------------------------------------------
    /**
     A pointer to the file move rename task handler object.
     @see IMoveRenameTaskHandler
     */
    private IMoveRenameTaskHandler _handler = null;

    /**
     File Entry-related information.
     */
    private FileEntry _entry = null;
    /**
     * For a move this is a folder path inserted after "/files"; for a rename it is the new file
     * name, or one of the command strings checked by handleSpecialCommand.
     */
    private String _newName = null;
    private boolean _isMove = false;
    /**
     * Set only when the device reports no card, or its first card is unmounted or read-only;
     * passed to moveRenameFailed so the handler can tell a card problem from other failures.
     */
    private boolean _cardIssue = false;
    /**
     * Volatile because pauseBackup sets it on the background thread while restartBackup reads and
     * clears it on the UI thread.
     */
    private volatile boolean _backupPaused = false;


    //   ------------------------------------------------------------------------------
    //   p u b l i c   m e t h o d s
    //   ------------------------------------------------------------------------------
    /**
     Create an instance of this object.

     @param handler  Handler to notify when done.
     @param entry    A pointer to the file entry.
     @param newName  A pointer to the new name.
     @param isMove   'true' if move; rename if not.

     @throws IllegalArgumentException if handler is null.
     @throws IllegalArgumentException if entry is null.
     @throws IllegalArgumentException if newName is null.
     */
    public MoveRenameTask(IMoveRenameTaskHandler handler, FileEntry entry, String newName, boolean isMove) {
        // Only stores the validated arguments; no work starts until execute is called with the
        // device.
        super();
        if (handler == null) { throw new IllegalArgumentException("handler"); }
        if (entry == null) { throw new IllegalArgumentException("entry"); }
        if (newName == null) { throw new IllegalArgumentException("newName"); }

        _handler = handler;
        _entry = entry;
        _newName = newName;
        _isMove = isMove;
    }


    /**
     * Private "ConnectPrefs" store of the application, read here only for the downloads folder
     * used to name log files.
     */
    private static SharedPreferences getSharedPreferences() {
        return WearableSDK.getInstance().getApplication().getSharedPreferences("ConnectPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing unless pauseBackup ran, so a special command, which never pauses, does not send
     * an unmatched finishSDKOperation.
     */
    private void restartBackup() {
        if (!_backupPaused) {
            return;
        }
        _backupPaused = false;
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device != null) {
            AutoBackupManager backup = (AutoBackupManager) device.getAutoBackupManager();
            backup.finishSDKOperation();
        }
    }
    /**
     * Called from doInBackground before any path checks, so the early false returns there still
     * reach onPostExecute with the flag set and the backup is resumed.
     */
    private void pauseBackup() {
        _backupPaused = true;
        Device device = WearableSDK.getInstance().getCurrentDevice();
        if (device != null) {
            AutoBackupManager backup = (AutoBackupManager) device.getAutoBackupManager();
            backup.beginSDKOperation();
        }
    }

    /**
     * Cancellation skips onPostExecute, so the backup has to be resumed here too.
     */
    protected void onCancelled () {
        super.onCancelled();
        restartBackup();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The backup resumes before the handler is told, so the handler sees the backup running
        // again.
        restartBackup();

        if (result) {
            fireSuccess();
        } else {
            fireFail();
        }
    }

    private synchronized void fireSuccess() {
        if (_handler != null) {
            _handler.moveRenameSuccessful(_entry, _isMove);
        }
    }

    private synchronized void fireFail() {
        if (_handler != null) {
            _handler.moveRenameFailed(_cardIssue, _entry, _isMove);
        }
    }

    /**
     * Builds a timestamped log file path in the saved downloads folder, falling back to external
     * storage when the preference is missing or cannot be read. For example, with folder
     * "/sdcard/Download" and base "SDK_LOG" the result is "/sdcard/Download/SDK_LOG_" followed by
     * the "yyyy-MM-dd_HH-mm-ss" time and ".txt".
     */
    private String getTargetFile(String baseName) {
        String parentFolder = null;
        try {
            parentFolder = getSharedPreferences().getString("DownloadsFolder", null);
        } catch (Exception e) {
            parentFolder = Environment.getExternalStorageDirectory() + "/";
        }
        if (parentFolder == null) {
            parentFolder = Environment.getExternalStorageDirectory() + "/";
        }

        // Locale.US keeps the digits in the file name in plain ASCII whatever the device locale
        // is.
        SimpleDateFormat defaultFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        // A saved folder may lack the trailing slash; without this the base name would be glued
        // onto the folder name.
        if (!parentFolder.endsWith("/")) {
          parentFolder += "/";
        }
        parentFolder += baseName + "_" + defaultFormatter.format(new Date()) + ".txt";
        return parentFolder;
    }

    /**
     * Returns true when the name was one of the command strings and has been handled, which makes
     * doInBackground report success without touching any file; false (null, an unknown string, or
     * the firmware-store command with no current device) lets the normal rename go ahead with that
     * name.
     */
    private boolean handleSpecialCommand(String action) {
        boolean done;
        if (action == null) {
            done = false;
        } else if (action.equals("---AlraRelVE")) {
            // Enable processing of special video format
            String key = "WearableVideoReplay";
            // Both video commands write the flag as a string under the same key, "1" or "0", into
            // the app's default preferences.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, "1");
            editor.apply();
            done = true;
        } else if (action.equals("---AlraRelVD")) {
            // Disable processing of special video format
            String key = "WearableVideoReplay";
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, "0");
            editor.apply();
            done = true;
        } else if (action.equals("---AlraRelAU")) {
            // Store the current firmware version for this device
            Device device = WearableSDK.getInstance().getCurrentDevice();
            if (device != null) {
                ISettingsManager sMgr = device.getDeviceSettings();
                // Missing settings, a null MAC address, or a version code of zero or below still
                // count as handled; only then is nothing stored.
                if (sMgr == null) {
                    done = true;
                } else {
                    String serial = sMgr.getMACAddress();
                    if (serial == null) {
                        done = true;
                    } else {
                        int fw = sMgr.getVersionCode();
                        if (fw <= 0) {
                            done = true;
                        } else {
                            // The key carries the MAC address, so each device keeps its own stored
                            // version.
                            String key = "WearableUpdateFW_" + serial;
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WearableSDK.getInstance().getApplication());
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putInt(key, fw);
                            editor.apply();
                            // Mark that this has been done.
                            done = true;
                        }
                    }
                }
            } else {
                done = false;
            }
        } else if (action.equals("---AlraRelAC")) {
            // Disable automatic firmware updates and clear any pending update
            WearableSDK.getInstance().setAutomaticallyUpdateFirmware(false);
            // Clearing the waiting firmware only applies to the current device; with none,
            // automatic updates are still turned off.
            Device device = WearableSDK.getInstance().getCurrentDevice();
            if (device != null) {
                device.clearNewFirmwareWaitingForUpdate();
            }

            // Mark that this has been done.
            done = true;
        } else if (action.equals("---AlraRelPE")) {
            // Enable sending the PROPFIND body
            WearableSDK.getInstance().setSendPropFindBody(true);
            done = true;
        } else if (action.equals("---AlraRelPD")) {
            // Disable sending the PROPFIND body
            WearableSDK.getInstance().setSendPropFindBody(false);
            done = true;
        } else if (action.equals("---AlraRelAE")) {
            // Enable automatically updating firmware
            WearableSDK.getInstance().setAutomaticallyUpdateFirmware(true);
            done = true;
        } else if (action.equals("---AlraRelAD")) {
            // Disable automatically updating firmware
            WearableSDK.getInstance().setAutomaticallyUpdateFirmware(false);
            done = true;
        } else if (action.equals("---AlraRelAF")) {
            // Enable forcing firmware update after download
            WearableSDK.getInstance().setForceFWUpdate(true);
            done = true;
        } else if (action.equals("---AlraRelFD")) {
            // Disable reporting of firmware errors
            WearableSDK.getInstance().setReportFirmwareErrors(false);
            done = true;
        } else if (action.equals("---AlraRelEE")) {
            // Send an 'E' packet to the device on port 9999
            try {
                IWearableSDK sdk = WearableSDK.getInstance();
                if (sdk != null) {
                    Device device = sdk.getCurrentDevice();
                    if (device != null) {
                        String ip = device.getAddress();
                        // Name resolution, socket creation or sending may throw; the catch below
                        // logs it and the command still counts as handled.
                        InetAddress serverAddr = InetAddress.getByName(ip);
                        DatagramSocket clientSocket = new DatagramSocket();
                        byte[] sendData = new byte[1];
                        sendData[0] = (byte) 'E';
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddr, 9999);
                        try {
                            clientSocket.send(sendPacket);
                        } finally {
                            // Closed in finally so the socket is released even when send throws.
                            clientSocket.close();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception sending error packet");
            }
            done = true;
        } else if (action.equals("---AlraRelEF")) {
            // Send an 'F' packet to the device on port 9999
            try {
                IWearableSDK sdk = WearableSDK.getInstance();
                if (sdk != null) {
                    Device device = sdk.getCurrentDevice();
                    if (device != null) {
                        // Same as the 'E' command except for the payload byte.
                        InetAddress serverAddr = InetAddress.getByName(device.getAddress());
                        DatagramSocket clientSocket = new DatagramSocket();
                        byte[] sendData = new byte[1];
                        sendData[0] = (byte) 'F';
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, serverAddr, 9999);
                        try {
                            clientSocket.send(sendPacket);
                        } finally {
                            clientSocket.close();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception sending error packet");
            }
            done = true;
        } else if (action.equals("---AlraRelDS")) {
            // Dump the device settings
            try {
                IWearableSDK sdk = WearableSDK.getInstance();
                if (sdk != null) {
                    Device device = sdk.getCurrentDevice();
                    if (device != null) {
                        ISettingsManager mgr = device.getDeviceSettings();
                        if (mgr != null) {
                            ((SettingsManager)mgr).dump();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception dumping settings");
            }
            done = true;
        } else if (action.equals("---AlraRelL1")) {
            // Enable SDK logging
            try {
                // exec only starts logcat writing to the file named by getTargetFile; the returned
                // process is not waited on or stored.
                Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", getTargetFile("SDK_LOG"), "Wearable:V", "*:S"});
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception enabling log command.");
                e.printStackTrace();
            }
            done = true;
        } else if (action.equals("---AlraRelL2")) {
            // Enable BTS logging
            try {
                Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", getTargetFile("BTS_LOG"), "WearableBTS:V", "*:S"});
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception enabling log command.");
                e.printStackTrace();
            }
            done = true;
        } else if (action.equals("---AlraRelL3")) {
            // Enable all logging
            try {
                Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", getTargetFile("ALL_LOG"), "*:V"});
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception enabling log command.");
                e.printStackTrace();
            }
            done = true;
        } else if (action.equals("---AlraRelL4")) {
            // Enable SDK logging
            try {
                // Starts three separate logcat processes, each with its own file; one failing does
                // not stop the others.
                Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", getTargetFile("SDK_LOG"), "Wearable:V", "*:S"});
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception enabling log command.");
                e.printStackTrace();
            }
            // Enable BTS logging
            try {
                Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", getTargetFile("BTS_LOG"), "WearableBTS:V", "*:S"});
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception enabling log command.");
                e.printStackTrace();
            }
            // Enable all logging
            try {
                Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f", getTargetFile("ALL_LOG"), "*:V"});
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception enabling log command.");
                e.printStackTrace();
            }
            done = true;
        } else if (action.equals("---AlraRelL0")) {
            // Clear the log
            try {
                // Clears the logcat buffer without touching any files written by earlier captures.
                Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
            } catch (Exception e) {
                Log.e("WearableSDK", "MoveRenameTask::handleSpecialCommand() - Exception enabling log command.");
                e.printStackTrace();
            }
            done = true;
        } else {
            done = false;
        }

        return done;
    }

    @Override
    protected Boolean doInBackground(Device... params) {
        Boolean result;
        // Moves never go through the command check, so a command string used as a move target is
        // treated as a folder name.
        if (!_isMove && handleSpecialCommand(_newName)) {
            result = true;
        } else {
            pauseBackup();

            Device device = params[0];

            // Entry URLs starting with "/" are local file paths; other URLs point into the
            // device's "/files/" tree.
            String src = _entry.getFullUrl(false, false);
            String ext = _entry.getDisplayName() + _entry.getExtension();
            String dest;

            if (_isMove) {
                if (src.startsWith("/")) {
                    return false;
                }
                int baseEnd = src.indexOf("/files/");
                dest = src.substring(0, baseEnd);
                dest += "/files" + _newName + ext;
            } else {
                int baseEnd = src.length() - ext.length();
                dest = src.substring(0, baseEnd);
                dest += _newName;
                // Local files are renamed on the phone's file system and return here, without any
                // device or card check.
                if (src.startsWith("/")) {
                    File file = new File(src);
                    if (!file.exists()) {
                        return false;
                    }
                    return file.renameTo(new File(dest));
                }
            }

            if (device == null) {
                result = false;
            } else {
                ISettingsManager settings = device.getDeviceSettings();
                // With no settings, the card checks are skipped and the move is tried anyway.
                if (settings != null)
                {
                    if (settings.getNumberOfCards() == 0) {
                        _cardIssue = true;
                        return false;
                    }
                    // Only the first card is checked; it must be mounted and writable for the move
                    // to go ahead.
                    if (settings.getCard(0).getStatus() != CardStatus.CS_Mounted || settings.getCard(0).isReadOnly()) {
                        _cardIssue = true;
                        return false;
                    }
                }

                // The task passes itself as the progress listener; its callbacks below ignore all
                // progress and disk-full reports.
                if (!device.getHardwareManager().doMove(src, _entry.isDirectory(), dest, this)) {
                    result = false;
                } else {
                    int baseEnd = dest.indexOf("/files/");
                    dest = dest.substring(baseEnd + 6);
                    switchImage(dest);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Re-keys cached images so the moved or renamed file keeps its thumbnails. Keys are the path
     * plus "?q=" and the last-modified time in milliseconds; both the plain image and the 192 by
     * 192 variant are moved from the old path to the new one.
     */
    private void switchImage(String newName)
    {
        String entryName;
        String param = "&H=192&W=192";

        entryName = _entry.getPath();
        // The old and new keys share the same modified time, so only the path part of the key
        // changes.
        String lastMod = "?q=" + _entry.getLastModifiedDate().getTime();
        entryName += lastMod;

        String newEntryName = newName;
        newEntryName += lastMod;

        ImageCache imageCache = WearableSDK.getInstance().getImageCache();
        imageCache.switchImage(entryName, newEntryName, _entry);
        imageCache.switchImage(entryName + param, newEntryName + param, _entry);
    }
    
    @Override
    public void diskFull() {
        // do nothing
    }

    @Override
    public void updateProgress(long bytes) {
        // do nothing
    }
}
