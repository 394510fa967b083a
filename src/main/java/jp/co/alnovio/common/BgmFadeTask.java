/*
 * Each step lowers nowVolume by volGap and sets the player volume to its square over 10000; for
 * example, nowVolume 80 gives 0.64. When nowVolume falls below volGap or the player is gone, the
 * track stops, nowVolume returns to startVolume, and any pending track starts.
 */
package jp.co.alnovio.common;

/** BGMのフェードアウト。GAP毎に音量を下げ、終われば停止か次のBGMへ切り替える */
final class BgmFadeTask implements Runnable
{
	public void run() {
		// playBgm posts this again on each call during a fade: keep one chain
		GameFileStore.handler.removeCallbacks(this);
		GameFileStore.nowVolume = GameFileStore.nowVolume - GameFileStore.volGap;
		if (GameFileStore.nowVolume >= GameFileStore.volGap && GameFileStore.sSound != null) {
			float vol = GameFileStore.nowVolume * GameFileStore.nowVolume / 10000.0f;
			GameFileStore.sSound.setVolume(vol, vol);
			GameFileStore.handler.postDelayed(this, GameFileStore.GAP);
			return;
		}
		GameFileStore.playBgmFile(null, false);
		GameFileStore.nowVolume = GameFileStore.startVolume;
		if (GameFileStore.pendingBgm != null) {
			GameFileStore.playBgmFile(GameFileStore.pendingBgm, GameFileStore.pendingBgmLoop);
			GameFileStore.currentBgm = GameFileStore.pendingBgm;
		}
		GameFileStore.clearPendingBgm();
	}
}
