package com.vellelin.beta;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer. TODO issue 5
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	public int startPosition;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;

	public static void onPlaylistLoaded(Playlist playlist) { }
	public static void onPlaylistExpanded(Playlist playlist) { }

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	public PlaybackState getState() { return state; }
	public boolean isPrepared() { return false; }
	public boolean isPlaying() { return state == PlaybackState.Playing; }
	public boolean isPaused() { return state == PlaybackState.Paused; }
	public boolean isStopped() { return state == PlaybackState.Stopped; }
	public boolean isStreaming() { return false; }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int position) { }
	public String getNowPlayingText() { return ""; }
	public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	public Playlist getPlaylist() { return playlist; }
	public void setResume(boolean resume) { }
	public void setRepeatMode(Playlist.RepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode; }
	public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
	public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
	public String getPlayAction() { return "com.vellelin.beta.audio.action.PLAY"; }
	public String getPauseAction() { return "com.vellelin.beta.audio.action.PAUSE"; }
	public String getStopAction() { return "com.vellelin.beta.audio.action.STOP"; }
	public String getNextAction() { return "com.vellelin.beta.audio.action.NEXT"; }
	public String getPrevAction() { return "com.vellelin.beta.audio.action.PREV"; }
}
