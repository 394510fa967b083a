/*
 * Click handler shared by every buy button; it opens the purchase confirmation only for the page
 * currently shown.
 */
package jp.co.alnovio.isw;

import android.view.View;

public final class PurchaseBuyListener implements View.OnClickListener {
    final PurchaseChar activity;

    public PurchaseBuyListener(PurchaseChar purchaseChar) {
        this.activity = purchaseChar;
    }

    @Override
    public final void onClick(View view) {
        // Acts when the current page's state is negative, or on page 0 when its state is 3; any
        // other state ignores the click.
        if (this.activity.purchaseStates[this.activity.pageIndex] < 0 || (this.activity.pageIndex == 0 && this.activity.purchaseStates[0] == 3)) {
            PurchaseChar purchaseChar = this.activity;
            int i = this.activity.currentItemId;
            purchaseChar.showPurchaseConfirm();
        }
    }
}
