package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

/**
 * Overrides no callbacks, so every one keeps AdminAction's behaviour; it only holds the screen.
 */
final class TextLinkHomeAction extends AdminAction {
    final TextLinkIndex textLinkScreen;

    TextLinkHomeAction(TextLinkIndex index) {
        super();
        this.textLinkScreen = index;
    }
}
