package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

/**
 * Overrides no callbacks, so every one keeps AdminAction's behaviour; it only holds the screen.
 */
final class SaveDataRefreshAction extends AdminAction {
    final SaveDataManager saveManager;

    SaveDataRefreshAction(SaveDataManager manager) {
        super();
        this.saveManager = manager;
    }
}
