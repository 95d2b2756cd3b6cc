package com.AlraRel.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.AlraRel.R;
import com.AlraRel.player.player.AlraRelMediaPlayer;
import com.AlraRel.player.player.IMediaPlayer;

import java.util.Locale;

/**
 * Stand-in for the app's video view: Android's own VideoView, which
 * plays the path or URL it is given with the platform MediaPlayer. On top of VideoView it takes
 * IMediaPlayer listeners, keeps a buffering indicator in step with the player, and fills an
 * optional information table once the video is prepared.
 */
public class AlraRelVideoView extends VideoView
{
	private IMediaPlayer.OnPreparedListener _onPreparedListener;
	private IMediaPlayer.OnCompletionListener _onCompletionListener;
	private View _bufferingIndicator;
	private TableLayout _hudView;

	public AlraRelVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				showBuffering(false);

				AlraRelMediaPlayer player = new AlraRelMediaPlayer(mp);
				fillHud(player);

				if (_onPreparedListener != null)
				{
					_onPreparedListener.onPrepared(player);
				}
			}
		});

		// VideoView also calls the completion listener when the user dismisses its error dialog.
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				if (_onCompletionListener != null)
				{
					_onCompletionListener.onCompletion(new AlraRelMediaPlayer(mp));
				}
			}
		});

		// Returning false lets VideoView show its own error dialog.
		super.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				showBuffering(false);
				return false;
			}
		});

		// Info events exist from API 17 on; earlier the indicator only goes away when prepared.
		if (Build.VERSION.SDK_INT >= 17)
		{
			super.setOnInfoListener(new MediaPlayer.OnInfoListener()
			{
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra)
				{
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
					{
						showBuffering(true);
					}
					else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
					{
						showBuffering(false);
					}

					return false;
				}
			});
		}
	}

	/**
	 * The platform player picks its decoders itself, so this setting has no effect.
	 */
	public void setUseHWDecode(boolean useHWDecode)
	{
	}

	/**
	 * The platform player picks its decoders itself, so this setting has no effect.
	 */
	public void setUseHWADecode(boolean useHWADecode)
	{
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener)
	{
		_onPreparedListener = listener;
	}

	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener)
	{
		_onCompletionListener = listener;
	}

	/**
	 * The view is hidden once the video is prepared and shown again while the player buffers.
	 */
	public void setBufferingIndicator(View bufferingIndicator)
	{
		_bufferingIndicator = bufferingIndicator;
	}

	/**
	 * The table gets rows for the player, the resolution and the length once the video is
	 * prepared. Null stops that.
	 */
	public void setHudView(TableLayout hudView)
	{
		_hudView = hudView;
	}

	/**
	 * Stops playback and releases the player.
	 */
	public void release(boolean clearTargetState)
	{
		stopPlayback();
	}

	private void showBuffering(boolean show)
	{
		if (_bufferingIndicator != null)
		{
			_bufferingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void fillHud(IMediaPlayer player)
	{
		if (_hudView == null)
		{
			return;
		}

		_hudView.removeAllViews();
		addHudRow(R.string.video_mi_player, getContext().getString(R.string.video_VideoView_player_AndroidMediaPlayer));
		addHudRow(R.string.video_mi_resolution, String.format(Locale.US, "%d x %d", player.getVideoWidth(), player.getVideoHeight()));

		// For example 3,725,000 ms gives "01:02:05".
		long seconds = player.getDuration() / 1000;
		addHudRow(R.string.video_mi_length, String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
	}

	private void addHudRow(int nameId, String value)
	{
		View row = LayoutInflater.from(getContext()).inflate(R.layout.video_table_media_info_row2, _hudView, false);
		((TextView) row.findViewById(R.id.name)).setText(nameId);
		((TextView) row.findViewById(R.id.value)).setText(value);
		_hudView.addView(row);
	}
}
