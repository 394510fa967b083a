/*
 * On confirmation, starts the init activity with the "update" extra set to true. Unlike
 * TitleRestartUpdateAction, it sets no intent flags and leaves the keep-screen-on flag alone.
 */
package jp.co.alnovio.isw;

import android.content.Intent;

import jp.co.alnovio.common.AdminAction;
import jp.co.alnovio.common.init;

final class TitleUpdateAction extends AdminAction {
    final TitleActivity titleScreen;

    TitleUpdateAction(TitleActivity activity, String message, String positiveLabel, String negativeLabel) {
        super(message, positiveLabel, negativeLabel);
        this.titleScreen = activity;
    }
    
    @Override
    public void onPositive() {
        Intent actIntent = new Intent(this.titleScreen.getApplicationContext(), init.class);
        actIntent.putExtra("update", true);
        this.titleScreen.startActivity(actIntent);
    }
}
