/*
 * Dialog action for NewGameActivity: the positive choice moves to the PurchaseChar screen, and the
 * negative choice does nothing.
 */
package jp.co.alnovio.isw;

import android.content.Intent;

import jp.co.alnovio.common.AdminAction;

final class NewGameToPurchaseAction extends AdminAction {
    final NewGameActivity activity;

    NewGameToPurchaseAction(NewGameActivity activity, String message, String positiveLabel, String negativeLabel) {
        super(message, positiveLabel, negativeLabel);
        this.activity = activity;
    }

    @Override
    public final void onPositive() {
        // Flag 128 is FLAG_KEEP_SCREEN_ON; clearing it lets the screen turn off again.
        this.activity.getWindow().clearFlags(128);
        NewGameActivity.markLaunching(this.activity);
        Intent intent = new Intent(this.activity.getApplicationContext(), PurchaseChar.class);
        // 67108864 is FLAG_ACTIVITY_CLEAR_TOP: an existing PurchaseChar in the task is reused and
        // any activities above it are closed.
        intent.setFlags(67108864);
        this.activity.startActivity(intent);
        this.activity.finish();
    }

    @Override
    public final void onNegative() {
    }
}
