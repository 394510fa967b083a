/*
 * One-button action for the title screen that keeps the title screen and overrides no handler.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class TitleEmptyAction extends AdminAction {
    final TitleActivity titleScreen;

    TitleEmptyAction(TitleActivity activity, String message, String positiveLabel) {
        super(message, positiveLabel, null);
        this.titleScreen = activity;
    }
}
