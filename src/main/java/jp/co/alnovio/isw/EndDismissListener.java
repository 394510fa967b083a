/*
 * Finishes the end screen it was built with once the dialog it listens to is dismissed.
 */
package jp.co.alnovio.isw;

import android.content.DialogInterface;

final class EndDismissListener implements DialogInterface.OnDismissListener {
    final end endScreen;

    EndDismissListener(end screen) {
        super();
        this.endScreen = screen;
    }
    
    @Override
    public void onDismiss(DialogInterface obj) {
        this.endScreen.finish();
    }
}
