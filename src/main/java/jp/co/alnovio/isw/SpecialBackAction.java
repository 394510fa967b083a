/*
 * Holds the Special screen in an AdminAction built with no arguments; nothing is overridden.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class SpecialBackAction extends AdminAction {
    final Special specialScreen;

    SpecialBackAction(Special special) {
        super();
        this.specialScreen = special;
    }
}
