/*
 * Decides what follows closing the file-list read error dialog: a pending forceReload is consumed
 * and dialog 101012 shown, otherwise the stored code is forwarded.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class RetryDismissListener implements DialogInterface.OnDismissListener {
    final ErrorDialogTask task;
    private final  OHActivity activity;
    private final Integer code;

    RetryDismissListener(ErrorDialogTask task, OHActivity activity, Integer code) {
        this.task = task;
        this.activity = activity;
        this.code = code;
    }

    public final void onDismiss(DialogInterface dialog) {
        if (DownloadService.forceReload) {
            // Clearing first means a single request triggers only one reset dialog.
            DownloadService.forceReload = false;
            activity.showDialog(101012);
        } else {
            activity.onDialogEvent(code);
        }
    }
}
