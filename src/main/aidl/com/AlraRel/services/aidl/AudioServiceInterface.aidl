package com.AlraRel.services.aidl;

interface AudioServiceInterface {
    void playFile(int index);
    void addSongPlaylist(String song, String path, String posKey, long size, long lastModified);
    void clearPlaylist();
    void skipBack(boolean fullReset);
    void skipForward();
    void play();
    void pause();
    void stop();
    void kill();
    boolean isPlaying();
    boolean isFinished();
    int getShuffledIndex();
    int getUnShuffledIndex();
    int getNextUnShuffledIndex();
    int getPrevUnShuffledIndex();
    void doNext();
    void doPrevious(boolean fullReset);
    int getDuration();
    int getCurrentPosition();
    void seek(int position);
    void preSeek(int position);
    String getCurrentSongPath();
    void setRepeatOnce(boolean v);
    void setRepeatAll(boolean v);
    void setShuffle(boolean v);
    boolean getRepeatOnce();
    boolean getRepeatAll();
    boolean getShuffle();
}
