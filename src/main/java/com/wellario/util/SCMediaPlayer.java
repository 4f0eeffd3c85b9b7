package com.wellario.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.wellario.seattleclouds.App;

/**
 * Plays one sound at a time: one of the app's files, or a URL. Starting a sound stops the one before.
 */
public class SCMediaPlayer {
	private static final String TAG = "SCMediaPlayer";

	private final Context context;
	private MediaPlayer player = null;

	public SCMediaPlayer(Context context) {
		this.context = context;
	}

	public void playAudioFile(String fileName) {
		playAudioSource(fileName);
	}

	/**
	 * Plays a URL (a source with "://") or a file of the app, and tells whether it plays. May take
	 * a while for a URL, so call it off the UI thread for those.
	 */
	public boolean playAudioSource(String source) {
		stop();
		MediaPlayer mediaPlayer = new MediaPlayer();
		synchronized (this) {
			player = mediaPlayer;
		}
		try {
			if (source.indexOf("://") != -1) {
				mediaPlayer.setDataSource(source);
			} else if (!App.isSeattleClouds && App.syncDisabled) {
				AssetFileDescriptor fd = context.getAssets().openFd(App.usersAppFilesAssetFolder + "/" + source);
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				mediaPlayer.setDataSource(App.getAppFilePath() + "/" + source);
			}
			mediaPlayer.prepare();
			synchronized (this) {
				// Stopped while it was connecting.
				if (player != mediaPlayer) {
					return false;
				}
				mediaPlayer.start();
			}
			return true;
		} catch (Exception e) {
			Log.w(TAG, "playAudioSource " + source + ": " + e);
			return false;
		}
	}

	public synchronized void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// Not started yet: releasing is enough.
			}
			player.release();
			player = null;
		}
	}

	/**
	 * Stops even a source that is still connecting: its playAudioSource then answers false.
	 */
	public void forceStop() {
		stop();
	}
}
