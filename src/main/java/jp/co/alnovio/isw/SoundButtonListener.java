/*
 * Plays a sample sound when the first radio button of Option's voice, effect or music row is
 * clicked, choosing the file from AdvRun's current ids.
 */
package jp.co.alnovio.isw;

import android.view.View;

import jp.co.alnovio.common.GameFileStore;

final class SoundButtonListener implements View.OnClickListener {
    final Option owner;

    SoundButtonListener(Option option) {
        this.owner = option;
    }

    @Override
    public final void onClick(View view) {
        Option.logMessage("option", "iSvVoice=" + AdvRun.voiceId + ":iSvTalkCh=" + AdvRun.charaMode);
        if (view == this.owner.radioButtons[0][0]) {
            // The fallback voice plays unless a positive voice id is set and AdvRun.mode is 7. The
            // id is zero-padded to eight digits, e.g. 123 gives vc00000123.ogg.
            if (AdvRun.voiceId <= 0 || AdvRun.mode != 7) {
                GameFileStore.playVoice("vc00000047.ogg");
            } else {
                GameFileStore.playVoice(String.format("vc%08d.ogg", AdvRun.voiceId));
            }
        } else if (view == this.owner.radioButtons[1][0]) {
            // Effect ids are padded to three digits, e.g. 7 gives se007.ogg; 0 or below uses
            // se099.ogg.
            if (AdvRun.seId <= 0) {
                GameFileStore.playSe("se099.ogg");
            } else {
                GameFileStore.playSe(String.format("se%03d.ogg", AdvRun.seId));
            }
        } else if (view == this.owner.radioButtons[2][0]) {
            // A bgmId of 0 or below falls back to 1 (bgm01.ogg), e.g. 12 gives bgm12.ogg.
            GameFileStore.playBgmLoop(String.format("bgm%02d.ogg", AdvRun.bgmId <= 0 ? 1 : AdvRun.bgmId));
        }
    }
}
