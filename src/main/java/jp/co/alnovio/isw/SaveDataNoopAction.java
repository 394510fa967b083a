package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

/**
 * Dialog action that only keeps its activity; it overrides no callback.
 */
final class SaveDataNoopAction extends AdminAction {
    final SaveDataManager activity;

    SaveDataNoopAction(SaveDataManager saveDataManager) {
        this.activity = saveDataManager;
    }
}
