/*
 * An AdminAction built with the no-argument constructor that overrides nothing and only keeps the
 * save screen.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class SaveDataPlaceholderAction extends AdminAction {
    final SaveDataManager saveManager;

    SaveDataPlaceholderAction(SaveDataManager actv) {
        super();
        this.saveManager = actv;
    }
}
