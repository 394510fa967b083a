/*
 * One-button action for the title screen whose onCancel is empty, so cancelling the dialog runs no
 * title-screen code.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class TitleNoOpAction extends AdminAction {
    final TitleActivity titleScreen;

    TitleNoOpAction(TitleActivity activity, String message, String positiveLabel) {
        super(message, positiveLabel, null);
        this.titleScreen = activity;
    }
    
    @Override
    public void onCancel() {
    }
}
