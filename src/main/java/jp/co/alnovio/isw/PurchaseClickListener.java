/*
 * On click, leaves PurchaseChar through exitToMain unless needsPurchaseConfirm returns true, in
 * which case the listener does nothing more.
 */
package jp.co.alnovio.isw;

import android.view.View;

final class PurchaseClickListener implements View.OnClickListener {
    final PurchaseChar activity;

    PurchaseClickListener(PurchaseChar purchaseChar) {
        this.activity = purchaseChar;
    }

    @Override
    public final void onClick(View view) {
        if (!this.activity.needsPurchaseConfirm()) {
            this.activity.exitToMain();
        }
    }
}
