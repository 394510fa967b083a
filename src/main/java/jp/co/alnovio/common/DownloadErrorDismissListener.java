package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * After a second-pass download or network error, dismissing sends 10002 so the flow goes on to the main menu.
 */
final class DownloadErrorDismissListener implements DialogInterface.OnDismissListener {
    final ErrorDialogTask task;
    private final OHActivity activity;

    DownloadErrorDismissListener(ErrorDialogTask task, OHActivity activity) {
        this.task = task;
        this.activity = activity;
    }

    public final void onDismiss(DialogInterface dialog) {
        activity.onDialogEvent(10002);
    }
}
