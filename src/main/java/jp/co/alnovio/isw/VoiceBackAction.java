package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

/**
 * Overrides no callbacks, so every one keeps AdminAction's behaviour; it only holds the screen.
 */
final class VoiceBackAction extends AdminAction {
    final Voice voiceScreen;

    VoiceBackAction(Voice voice) {
        super();
        this.voiceScreen = voice;
    }
}
