/*
 * Polls the given player every 100 ms on handler, starting 100 ms after construction, and calls
 * run.pollVoiceState once it is no longer playing.
 */
package jp.co.alnovio.isw;

import android.media.MediaPlayer;
import android.os.Handler;

/**
 * A voice reported complete while the player still plays: checks again every 100 ms and calls
 * pollVoiceState once it has stopped. It posts itself, as its creator keeps no reference.
 */
final class VoiceCompletionTask implements Runnable {
	final MediaPlayer player;
	final Handler handler;
	final AdvRun run;

	VoiceCompletionTask(MediaPlayer player, Handler handler, AdvRun run) {
		this.player = player;
		this.handler = handler;
		this.run = run;
		handler.postDelayed(this, 100L);
	}

	@Override
	public void run() {
		// Any exception from isPlaying counts as stopped, so pollVoiceState is still reached.
		try {
			if(player.isPlaying()) {
				handler.postDelayed(this, 100L);
				return;
			}
		} catch (Exception e) {
		}
		run.pollVoiceState();
	}
}
