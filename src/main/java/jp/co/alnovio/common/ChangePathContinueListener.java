/*
 * Handles the 続ける button of the copy-failure dialog in FaChgPath. Clearing the volatile
 * awaitingConfirm releases the move task that waits on it from another thread.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class ChangePathContinueListener implements DialogInterface.OnClickListener {
    final FaChgPath chgPath;
    
    ChangePathContinueListener(FaChgPath chgPath) {
        this.chgPath = chgPath;
    }

    /**
     * Only clears the awaitingConfirm flag; any running move task is not cancelled here.
     */
    public final void onClick(DialogInterface dialog, int which) {
        chgPath.awaitingConfirm = false;
    }
}
