package com.AlraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.AlraRel.player.AlraRelVideoView;
import com.AlraRel.services.AudioService;
import com.AlraRel.services.aidl.AudioServiceInterface;
import com.AlraRel.ui.activities.MainActivity;
import com.AlraRel.ui.activities.MusicActivity;
import com.AlraRel.ui.activities.VideoActivity;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.standin.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Music and video from the device: MusicActivity and AudioService play a folder's songs from the
 * stand-in's URLs, VideoActivity plays a video's URL. Robolectric's MediaPlayer and
 * MediaMetadataRetriever shadows stand for the phone's decoders and are told about the URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobTest
{
	private static final int SONG_MS = 245000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AndroidHost host;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws IOException
	{
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		host = new AndroidHost(folder.getRoot());
	}

	@After
	public void tearDown()
	{
		// Android pauses a finished VideoActivity, which clears this; the host does not.
		VideoActivity.isPlayingVideo = false;
		host.stop();
	}

	@Test
	public void musicPlaysTheFoldersSongsWithTheirTags() throws Exception
	{
		File music = folder.newFolder("Music");
		Files.write(new File(music, "a.mp3").toPath(), mp3("Alpha", "Artist A", "Album A"));
		Files.write(new File(music, "b.mp3").toPath(), mp3("Bravo", "Artist B", "Album B"));
		Files.write(new File(music, "c.mp3").toPath(), mp3("Charlie", "Artist C", "Album C"));
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("Music/" + name)), new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));

		MainActivity main = host.connect();
		tap(main, "Music");
		assertTrue(host.waitFor(() -> entry(main, "b.mp3") != null, 20000));
		tap(main, "b.mp3");
		MusicActivity screen = (MusicActivity) host.next(main);

		// The service plays the tapped song from the device; its tags come from the file.
		MediaPlayer player = players.get(0);
		assertPlaying(screen, player, "b.mp3", "BRAVO");
		assertTrue(AndroidHost.screenText(screen).contains("Artist B\nAlbum B"));
		assertEquals(SONG_MS, ((SeekBar) screen.findViewById(R.id.progressBar)).getMax());

		click(screen, R.id.nextButton);
		assertPlaying(screen, player, "c.mp3", "CHARLIE");
		assertTrue(host.waitFor(() -> !screen.findViewById(R.id.nextButton).isEnabled(), 10000));
		click(screen, R.id.prevButton);
		click(screen, R.id.prevButton);
		assertPlaying(screen, player, "a.mp3", "ALPHA");

		click(screen, R.id.playButton);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		click(screen, R.id.playButton);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

		// Dragging the bar seeks; the screen's clock follows the service.
		SeekBar bar = (SeekBar) screen.findViewById(R.id.progressBar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 150000, true);
		assertTrue(host.waitFor(() -> text(screen, R.id.progressCurrentText).startsWith("02:"), 10000));

		// Repeat all, then shuffle, are the service's modes now.
		click(screen, R.id.repeatButton);
		click(screen, R.id.shuffleButton);
		AudioServiceInterface service = boundService();
		assertTrue(service.getRepeatAll());
		assertTrue(service.getShuffle());
		assertEquals(url("Music/a.mp3"), service.getCurrentSongPath());
	}

	@Test
	public void videoShowsItsThumbnailThenPlaysTheDeviceUrl() throws Exception
	{
		File movies = folder.newFolder("Movies");
		Files.write(new File(movies, "clip.mp4").toPath(), new byte[4096]);
		DataSource clip = DataSource.toDataSource(url("Movies/clip.mp4"));
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
		ShadowMediaMetadataRetriever.addFrame(clip, 50000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

		MainActivity main = host.connect();
		tap(main, "Movies");
		// The row shows the video's length once the thumbnailer has read it from the device.
		assertTrue(host.waitFor(() -> AndroidHost.screenText(main).contains("1:05"), 20000));

		tap(main, "clip.mp4");
		VideoActivity screen = (VideoActivity) host.next(main);
		AlraRelVideoView view = (AlraRelVideoView) screen.findViewById(R.id.video_view);
		ShadowVideoView video = shadowOf(view);
		assertEquals(url("Movies/clip.mp4"), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		View buffering = screen.findViewById(R.id.buffering_indicator);
		assertEquals(View.VISIBLE, buffering.getVisibility());
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(View.GONE, buffering.getVisibility());

		// At the end of the video the activity closes.
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		host.waitFor(screen::isFinishing, 5000);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void serviceOrderByRepeatModes() throws Exception
	{
		AudioServiceInterface service = newService("s0", "s1", "s2");
		service.playFile(0);
		idle(Duration.ZERO);
		assertTrue(service.isPlaying());
		// Previous on the first song without repeat restarts it.
		service.skipBack(true);
		idle(Duration.ZERO);
		assertEquals(song("s0"), service.getCurrentSongPath());

		// At a song's end the next one plays; at the last, Next does nothing without repeat.
		idle(Duration.ofMillis(SONG_MS));
		assertEquals(song("s1"), service.getCurrentSongPath());
		service.skipForward();
		service.skipForward();
		assertEquals(song("s2"), service.getCurrentSongPath());

		// Repeat all wraps both ways; within the first 3 s Previous goes back a song.
		service.setRepeatAll(true);
		service.skipForward();
		assertEquals(song("s0"), service.getCurrentSongPath());
		service.skipBack(false);
		assertEquals(song("s2"), service.getCurrentSongPath());

		// Repeat once replays the song either way.
		service.setRepeatAll(false);
		service.setRepeatOnce(true);
		service.skipForward();
		assertEquals(song("s2"), service.getCurrentSongPath());
		service.skipBack(false);
		assertEquals(song("s2"), service.getCurrentSongPath());

		// Later than 3 s into a song Previous restarts it, unless a full reset is asked.
		service.setRepeatOnce(false);
		idle(Duration.ofSeconds(5));
		assertEquals(5000, service.getCurrentPosition());
		service.skipBack(false);
		idle(Duration.ZERO);
		assertEquals(song("s2"), service.getCurrentSongPath());
		assertEquals(0, service.getCurrentPosition());
		idle(Duration.ofSeconds(5));
		service.skipBack(true);
		assertEquals(song("s1"), service.getCurrentSongPath());
	}

	@Test
	public void shuffleStartsAtTheCurrentSongAndPlaysEachSongOncePerRound() throws Exception
	{
		String[] names = { "s0", "s1", "s2", "s3" };
		AudioServiceInterface service = newService(names);
		service.playFile(2);
		service.setShuffle(true);
		assertEquals(0, service.getShuffledIndex());
		assertEquals(2, service.getUnShuffledIndex());
		assertEquals(song("s2"), service.getCurrentSongPath());

		// Each round with repeat all, reshuffled at every wrap, holds every song once.
		service.setRepeatAll(true);
		for (int round = 0; round < 40; round++)
		{
			Set<String> played = new HashSet<String>();
			for (int i = 0; i < names.length; i++)
			{
				played.add(service.getCurrentSongPath());
				service.skipForward();
			}
			assertEquals("round " + round, names.length, played.size());
		}

		// Shuffle off continues from the same song at its place in the folder's order.
		String current = service.getCurrentSongPath();
		service.setShuffle(false);
		assertEquals(current, song(names[service.getShuffledIndex()]));
	}

	@Test
	public void songThePhoneCannotPlayLeavesTheServiceReadyForTheNext() throws Exception
	{
		AudioServiceInterface service = newService("s0", "s1");
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(SONG_MS, 0);
		broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song("s0")), broken);

		service.playFile(0);
		idle(Duration.ofSeconds(1));
		assertFalse(service.isPlaying());
		assertEquals(-1, service.getCurrentPosition());

		service.skipForward();
		idle(Duration.ZERO);
		assertTrue(service.isPlaying());
		assertEquals(song("s1"), service.getCurrentSongPath());
	}

	@Test
	public void stopThenPlayPlaysAgain() throws Exception
	{
		AudioServiceInterface service = newService("s0");
		service.playFile(0);
		idle(Duration.ZERO);
		// A real player refuses start() when stopped; the shadow only does so when told to.
		shadowOf(players.get(players.size() - 1)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

		service.stop();
		service.play();
		idle(Duration.ZERO);
		assertTrue(service.isPlaying());
	}

	/** A new AudioService whose playlist holds the named songs, each known to the decoder. */
	private AudioServiceInterface newService(String... names) throws Exception
	{
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		AudioServiceInterface service = AudioServiceInterface.Stub.asInterface(created.onBind(new Intent()));
		for (String name : names)
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song(name)), new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
			service.addSongPlaylist(song(name), "/Music/" + name + ".mp3", "key" + name, 1000, 0);
		}
		return service;
	}

	private static String song(String name)
	{
		return "http://device/files/Music/" + name + ".mp3";
	}

	private static void idle(Duration time)
	{
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/** The AudioService the app bound, as another client binding it would get it. */
	private AudioServiceInterface boundService()
	{
		IBinder[] binder = new IBinder[1];
		host.app.bindService(new Intent(host.app, AudioService.class), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				binder[0] = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, 0);
		host.waitFor(() -> binder[0] != null, 5000);
		return AudioServiceInterface.Stub.asInterface(binder[0]);
	}

	private void assertPlaying(MusicActivity screen, MediaPlayer player, String name, String title)
	{
		host.waitFor(() -> text(screen, R.id.audioName).equals(title), 20000);
		assertEquals(title, text(screen, R.id.audioName));
		assertEquals(DataSource.toDataSource(url("Music/" + name)), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	private void click(MusicActivity screen, int id)
	{
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(MusicActivity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String url(String path)
	{
		return "http://" + host.device.getHost() + ":" + host.device.getPort() + "/files/" + path;
	}

	private static FileEntry entry(MainActivity main, String name)
	{
		AbsListView list = (AbsListView) main.findViewById(R.id.main_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			Object item = list.getAdapter().getItem(i);
			if (item instanceof FileEntry && name.equals(((FileEntry) item).getDisplayName() + ((FileEntry) item).getExtension()))
				return (FileEntry) item;
		}
		return null;
	}

	/** Taps the row of the listed file or folder, as a user would. */
	private static void tap(MainActivity main, String name)
	{
		AbsListView list = (AbsListView) main.findViewById(R.id.main_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i) == entry(main, name))
			{
				list.getAdapter().getView(i, null, list).performClick();
				return;
			}
		}
		fail(name + " is not listed");
	}

	/** An MP3 file: an ID3v2.3 tag with title, artist and album, then one silent MPEG audio frame. */
	private static byte[] mp3(String title, String artist, String album) throws IOException
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", title);
		textFrame(frames, "TPE1", artist);
		textFrame(frames, "TALB", album);
		int size = frames.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F) });
		frames.writeTo(file);
		byte[] audio = new byte[417];
		audio[0] = (byte) 0xFF;
		audio[1] = (byte) 0xFB;
		audio[2] = (byte) 0x90;
		audio[3] = (byte) 0x64;
		file.write(audio);
		return file.toByteArray();
	}

	private static void textFrame(ByteArrayOutputStream out, String id, String text) throws IOException
	{
		byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
		int size = value.length + 1;
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0 });
		out.write(value);
	}
}
