/*
 * Exit prompt for the title screen: the positive button finishes the activity, and the negative
 * button also ends the whole process through System.exit(0).
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class TitleExitAction extends AdminAction {
    final TitleActivity titleScreen;

    TitleExitAction(TitleActivity activity, String message, String positiveLabel, String negativeLabel) {
        super(message, positiveLabel, negativeLabel);
        this.titleScreen = activity;
    }
    
    @Override
    public void onPositive() {
        this.titleScreen.finish();
    }
    
    @Override
    public void onNegative() {
        this.titleScreen.finish();
        System.exit(0);
    }
}
