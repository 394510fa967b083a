/*
 * Volume is applied only once the player is prepared, and playback starts right after; both calls
 * use the player passed to the callback.
 */
package jp.co.alnovio.common;

import android.media.MediaPlayer;

/** 準備ができたプレイヤーに音量を設定して再生を始める */
final class VolumeOnPrepared implements MediaPlayer.OnPreparedListener
{
	final MediaPlayer player;
	final float volume;

	VolumeOnPrepared(MediaPlayer mp, float vol) {
		player = mp;
		volume = vol;
	}

	public void onPrepared(MediaPlayer mp) {
		mp.setVolume(volume, volume);
		mp.start();
	}
}
