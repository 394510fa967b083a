/*
 * Dialog action for PurchaseChar. The positive choice opens main with the extra "mode" set to 1
 * and closes this activity. The negative choice calls exitToMain instead.
 */
package jp.co.alnovio.isw;

import android.content.Intent;

import jp.co.alnovio.common.AdminAction;

final class PurchaseMainAction extends AdminAction {
    final PurchaseChar activity;

    PurchaseMainAction(PurchaseChar purchaseChar, String title, String message, String label) {
        super(title, message, label);
        this.activity = purchaseChar;
    }

    @Override
    public final void onPositive() {
        Intent intent = new Intent(this.activity.getApplicationContext(), main.class);
        intent.putExtra("mode", 1);
        this.activity.startActivity(intent);
        this.activity.finish();
    }

    @Override
    public final void onNegative() {
        this.activity.exitToMain();
    }
}
