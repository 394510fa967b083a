package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * After a second-pass network error, dismissing sends 10002 so the flow proceeds to the main menu.
 */
final class NetworkErrorDismissListener implements DialogInterface.OnDismissListener {
    final ErrorDialogTask task;
    private final OHActivity activity;

    NetworkErrorDismissListener(ErrorDialogTask task, OHActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    public final void onDismiss(DialogInterface dialog) {
        activity.onDialogEvent(10002);
    }
}
