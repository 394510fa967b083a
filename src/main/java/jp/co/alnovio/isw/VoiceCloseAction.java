/*
 * One-button action for the Voice screen: cancelling stops the background music and finishes the
 * screen, while the positive button keeps the inherited handler.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;
import jp.co.alnovio.common.GameFileStore;

final class VoiceCloseAction extends AdminAction {
    final Voice voiceScreen;

    VoiceCloseAction(Voice voice, String message, String positiveLabel) {
        super(message, positiveLabel, null);
        this.voiceScreen = voice;
    }
    
    @Override
    public void onCancel() {
        GameFileStore.stopBgm();
        this.voiceScreen.finish();
    }
}
