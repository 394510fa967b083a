/*
 * On the positive button, makes title button 10 invisible; INVISIBLE keeps its layout space, and
 * buttonViews must hold at least 11 entries.
 */
package jp.co.alnovio.isw;

import android.view.View;

import jp.co.alnovio.common.AdminAction;

final class TitleHideImageAction extends AdminAction {
    final TitleActivity titleScreen;

    TitleHideImageAction(TitleActivity activity, String message, String positiveLabel) {
        super(message, positiveLabel, null);
        this.titleScreen = activity;
    }
    
    @Override
    public void onPositive() {
        this.titleScreen.buttonViews[10].setVisibility(View.INVISIBLE);
    }
}
