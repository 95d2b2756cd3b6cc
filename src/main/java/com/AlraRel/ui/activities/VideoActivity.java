/*
 * Plays the application's current file entry in the video view, once the thumbnailer's isRunning
 * flag is clear, checking again every 500 ms until it is. Client settings choose hardware video
 * and audio decoding and whether the HUD is used, and the buffering indicator shows while loading.
 * When playback ends the activity finishes. The static isPlayingVideo flag is raised when playback
 * starts and lowered on pause and destroy, and onDestroy cancels pending retries and releases the
 * view.
 */
package com.AlraRel.ui.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;

import com.AlraRel.IAlraRelApplication;
import com.AlraRel.R;
import com.AlraRel.player.AlraRelVideoView;
import com.AlraRel.player.AndroidMediaController;
import com.AlraRel.player.player.AlraRelMediaPlayer;
import com.AlraRel.player.player.IMediaPlayer;
import com.AlraRel.player.thumbnails.AlraRelVideoThumbnailer;
import com.lorberia.sdk.data.FileEntry;

//***************************************************************************
// This file provides the activity handling the video play service through
// the AlraRel player
//***************************************************************************
public class VideoActivity extends Activity {
	
	/**
	 * Stays null until playback actually starts, which is why onPause and onDestroy check it
	 * before touching the player.
	 */
	private AlraRelVideoView mVideoView;

	/* Set while a video is being played by this activity. */
	public static boolean isPlayingVideo = false;
    
    private View mBufferingIndicator;

    /**
     * Holds every pending retry post, so onDestroy can cancel them all in one call.
     */
    private final Handler mRetryHandler = new Handler();

    //***************************************************************************
    // Called when the video service is invoked and started
    //***************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        
    	setContentView(R.layout.video_activity_player);
        
        // Disable device sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        IAlraRelApplication app = (IAlraRelApplication) getApplication();
        app.setCurrentActivity(this);
        
        FileEntry entry = app.getCurrentFileEntry();
        // With no entry there is nothing to play; returning right after finish skips the title and
        // player setup, which would dereference the null entry.
        if (entry == null) {
        	this.finish();
        	return;
        }
        this.setTitle(entry.getDisplayName() + entry.getExtension());
        
        mBufferingIndicator = findViewById(R.id.buffering_indicator);
        
        startVideoPlayerIfReady();
    }
    
    //***************************************************************************
    // Starts playback once the thumbnailer is idle, otherwise retries shortly
    //***************************************************************************
    private void startVideoPlayerIfReady()
    {
    	if (!AlraRelVideoThumbnailer.isRunning)
    	{
    		// Raised before the player is built, so it is already true while the view is still
    		// preparing.
    		isPlayingVideo = true;
    		
    		IAlraRelApplication app = (IAlraRelApplication) getApplication();
            FileEntry entry = app.getCurrentFileEntry();
            String path = entry.getFullUrl(true, true);
            
            final TableLayout mHudView = (TableLayout) findViewById(R.id.hud_view);
            AlraRelMediaPlayer.loadLibrariesOnce(null);
            AlraRelMediaPlayer.native_profileBegin("libplayer.so");
            
            mVideoView = (AlraRelVideoView) findViewById(R.id.video_view);
            mVideoView.setUseHWDecode(app.getClientSettings().isVideoHW());
            mVideoView.setUseHWADecode(app.getClientSettings().isVideoHWA());
            mVideoView.setMediaController(new AndroidMediaController(this, true));
            if (app.getClientSettings().isVideoHUD())
            	mVideoView.setHudView(mHudView);
            
            // The HUD stays hidden while buffering; onPrepared shows it again only when the HUD
            // setting is on.
            mHudView.setVisibility(View.GONE);
            mBufferingIndicator.setVisibility(View.VISIBLE);
            mVideoView.setBufferingIndicator(mBufferingIndicator);
            
            mVideoView.setVideoPath(path);
    		mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
	            public void onPrepared(IMediaPlayer mp) {
	            	// The visibility change is posted to the UI thread, where view updates must
	            	// run.
	            	runOnUiThread(new Runnable() {
						public void run() {
							IAlraRelApplication app = (IAlraRelApplication) getApplication();
			                if (app.getClientSettings().isVideoHUD()) 
			                	mHudView.setVisibility(View.VISIBLE);
						}});	            	
	            }
	        });
    		
    		mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
	            public void onCompletion(IMediaPlayer mp) {
	            	runOnUiThread(new Runnable() {
						public void run() {
		            		// Reaching the end closes the screen, which in turn runs the pause and
		            		// destroy cleanup.
		            		finish();
						}});	            	
	            }
	        });
    		
    		mVideoView.start();
    	}
    	else
    	{
    		// The Handler is created with the activity on the UI thread, so the retry runs there.
    		final Handler handler = mRetryHandler;
    		// Each retry checks isRunning again after 500 ms; this repeats with no limit until the
    		// thumbnailer stops or onDestroy removes the posts.
    		handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startVideoPlayerIfReady();
				}},
				500);
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Only pauses the view, yet the flag is cleared, so a paused video no longer counts as
    	// playing.
    	isPlayingVideo = false;
    	if (mVideoView != null)
            mVideoView.pause();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Clearing the queued retries first stops a late post from starting playback on a
    	// destroyed activity.
    	mRetryHandler.removeCallbacksAndMessages(null);
    	isPlayingVideo = false;
        if (mVideoView != null) {
        	mVideoView.setMediaController(null);
        	mVideoView.setHudView(null);
            mVideoView.release(true);
            mVideoView = null;
            // Reached only when the view exists, that is after native_profileBegin ran, so begin
            // and end stay paired.
            AlraRelMediaPlayer.native_profileEnd();
        }
    }
}
