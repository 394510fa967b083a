package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

/**
 * Dialog action that only keeps its activity; it overrides no callback.
 */
final class NewGameActivityHolderTwo extends AdminAction {
    final NewGameActivity activity;

    NewGameActivityHolderTwo(NewGameActivity activity) {
        this.activity = activity;
    }
}
