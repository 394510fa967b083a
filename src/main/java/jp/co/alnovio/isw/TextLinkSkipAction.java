package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

/**
 * Overrides no callbacks, so every one keeps AdminAction's behaviour; it only holds the screen.
 */
final class TextLinkSkipAction extends AdminAction {
    final TextLinkIndex textLinkScreen;

    TextLinkSkipAction(TextLinkIndex index) {
        super();
        this.textLinkScreen = index;
    }
}
