/*
 * On confirmation, clears the keep-screen-on flag and starts the init activity with the "update"
 * extra set to true. FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing init
 * instance in the task.
 */
package jp.co.alnovio.isw;

import android.content.Intent;
import android.view.WindowManager;

import jp.co.alnovio.common.AdminAction;
import jp.co.alnovio.common.init;

final class TitleRestartUpdateAction extends AdminAction {
    final TitleActivity titleScreen;

    TitleRestartUpdateAction(TitleActivity activity, String message, String positiveLabel,
            String negativeLabel) {
        super(message, positiveLabel, negativeLabel);
        this.titleScreen = activity;
    }
    
    @Override
    public void onPositive() {
        this.titleScreen.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent actIntent = new Intent(this.titleScreen.getApplicationContext(), init.class);
        actIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        actIntent.putExtra("update", true);
        this.titleScreen.startActivity(actIntent);
    }
}
