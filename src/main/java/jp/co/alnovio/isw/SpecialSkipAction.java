package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class SpecialSkipAction extends AdminAction {
    final Special specialScreen;

    SpecialSkipAction(Special special) {
        super();
        this.specialScreen = special;
    }
}
