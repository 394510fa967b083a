/*
 * Dialog action whose positive choice sets PurchaseChar's leaving flag, then passes the current
 * item id and the activity to GameFileStore.unlockSlot; no negative handler is defined here.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;
import jp.co.alnovio.common.GameFileStore;

final class PurchaseSaveAction extends AdminAction {
    final PurchaseChar activity;

    PurchaseSaveAction(PurchaseChar purchaseChar, String title, String message, String label) {
        super(title, message, label);
        this.activity = purchaseChar;
    }

    @Override
    public final void onPositive() {
        this.activity.leaving = true;
        int i = this.activity.currentItemId;
        PurchaseChar purchaseChar = this.activity;
        PurchaseChar purchaseChar2 = this.activity;
        GameFileStore.unlockSlot(i, purchaseChar);
    }
}
