/*
 * Holds a PurchaseChar in an AdminAction that overrides no callbacks.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class PurchaseNoopAction extends AdminAction {
    final PurchaseChar activity;

    PurchaseNoopAction(PurchaseChar purchaseChar) {
        this.activity = purchaseChar;
    }
}
