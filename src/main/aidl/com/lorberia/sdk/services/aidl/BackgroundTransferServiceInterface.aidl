package com.lorberia.sdk.services.aidl;

import com.lorberia.sdk.data.background.BackgroundTransferItem;
import android.graphics.Bitmap;

interface BackgroundTransferServiceInterface {
    int APIVersion();
    int beginFetch(String appCode, boolean includeCompleted);
    BackgroundTransferItem fetch(int id);
    void endFetch(int id);
    boolean beginItemTransfer();
    boolean addItem(in BackgroundTransferItem item, String user, String pass, String appCode, String cacheCode);
    boolean commitItemTransfer();
    boolean cancel(long itemKey);
    void cancelAll(String appCode);
    int hasError(String appCode);
    int completedItems(String appCode);
    int totalItems(String appCode);
    boolean retry(long itemKey);
    void retryAll(String appCode);
    void foundDevice(String serial, String host, int port);
    boolean pause(long itemKey);
    void pauseAll(String appCode);
    boolean resume(long itemKey);
    void resumeAll(String appCode);
    boolean hide(long itemKey);
    void hideAll(String appCode);
    boolean remove(long itemKey);
    void removeAll(String appCode);
    void notificationThumbnail(long itemKey, in Bitmap image);
}
