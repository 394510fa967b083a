/*
 * One-button action for the save screen whose positive handler is empty, so pressing it runs no
 * save-screen code.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class NoOpAction extends AdminAction {
    final SaveDataManager saveManager;

    NoOpAction(SaveDataManager manager, String message, String positiveLabel) {
        super(message, positiveLabel, null);
        this.saveManager = manager;
    }
    
    @Override
    public void onPositive() {
    }
}
