package jp.co.alnovio.common;

import android.content.DialogInterface;

final class ChangePathStopListener implements DialogInterface.OnClickListener
{
    final FaChgPath chgPath;
    
    ChangePathStopListener(FaChgPath chgPath) {
        this.chgPath = chgPath;
    }

    /**
     * Cancels the move task with interruption; awaitingConfirm is left unchanged here.
     */
    public final void onClick(DialogInterface dialog, int which) {
        ((DataMoveTask)chgPath.moveTaskRef.get()).cancel(true);
    }
}
