/*
 * Holds a NewGameActivity in an AdminAction subclass that overrides no callbacks.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class NewGameActivityHolder extends AdminAction {
    final NewGameActivity activity;

    NewGameActivityHolder(NewGameActivity activity) {
        this.activity = activity;
    }
}
