/*
 * Parcelable record of one backed-up asset: backup time in milliseconds, target name, URL, serial,
 * volume serial, size and destination path. Unset fields default to 0 or null. The Parcel
 * constructor and CREATOR rebuild an item through readFromParcel, which must read fields in
 * exactly the order writeToParcel writes them, since a Parcel is read back by position. The backup
 * time is stored as a long and wrapped in a Date only when getBackupDate is called.
 */
package com.lorberia.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class BackupItem implements Parcelable {

  public static final Parcelable.Creator<BackupItem> CREATOR = new Parcelable.Creator<BackupItem>() {

    @Override
    public BackupItem createFromParcel(Parcel in) {
      return new BackupItem(in);
    }

    @Override
    public BackupItem[] newArray(int size) {
      return new BackupItem[size];
    }

  };

  private long mAssetBackupDate = 0L;
  private String mAssetTargetName = null;
  private String mAssetURL = null;
  private String mSerial = null;
  private String mVolumeSerial = null;
  private long mAssetSize = 0L;
  private String mDestPath = null;

  public BackupItem() {
  }

  public BackupItem(Parcel in) {
    readFromParcel(in);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Order here must match readFromParcel field for field; a new field has to be added at the same
   * position in both.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(mAssetBackupDate);
    dest.writeString(mAssetTargetName);
    dest.writeString(mAssetURL);
    dest.writeString(mSerial);
    dest.writeString(mVolumeSerial);
    dest.writeLong(mAssetSize);
    dest.writeString(mDestPath);

  }

  private void readFromParcel(Parcel in) {
    mAssetBackupDate = in.readLong();
    mAssetTargetName = in.readString();
    mAssetURL = in.readString();
    mSerial = in.readString();
    mVolumeSerial = in.readString();
    mAssetSize = in.readLong();
    mDestPath = in.readString();
  }

  public long getBackupDateAsLong() {
    return mAssetBackupDate;
  }

  /**
   * Builds a new Date on each call, so changing the returned Date does not alter the item; the
   * default 0 gives the epoch.
   */
  public Date getBackupDate() {
    return new Date(mAssetBackupDate);
  }

  public void setBackupDate(long mAssetBackupDate) {
    this.mAssetBackupDate = mAssetBackupDate;
  }


  public String getAssetTargetName() {
    return mAssetTargetName;
  }

  public void setAssetTargetName(String mAssetTargetName) {
    this.mAssetTargetName = mAssetTargetName;
  }

  public String getAssetURL() {
    return mAssetURL;
  }

  public void setAssetURL(String mAssetURL) {
    this.mAssetURL = mAssetURL;
  }

  public String getSerial() {
    return mSerial;
  }

  public void setSerial(String mSerial) {
    this.mSerial = mSerial;
  }

  public String getVolumeSerial() {
    return mVolumeSerial;
  }

  public void setVolumeSerial(String mVolumeSerial) {
    this.mVolumeSerial = mVolumeSerial;
  }

  public long getAssetSize() {
    return mAssetSize;
  }

  public void setAssetSize(long mAssetSize) {
    this.mAssetSize = mAssetSize;
  }

  public String getDestPath() { return mDestPath; }


  /**
   * A null date is ignored and the earlier time kept, whereas the long overload always assigns.
   */
  public void setBackupDate(Date dt) {
    if(dt != null)
      mAssetBackupDate = dt.getTime();
  }  

  /**
   * Sets the destination path that getDestPath returns.
   */
  public void assetDestPath(String dest) {
    mDestPath = dest;
  }
}
