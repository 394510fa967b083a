/*
 * The click ignores which button and dialog it came from and changes only static state, so the
 * flag reaches DownloadService without a reference to any instance.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * Sets forceReload, so on dismissal RetryDismissListener offers to discard the list and download again.
 */
final class ContinueDownloadListener implements DialogInterface.OnClickListener {
    final ErrorDialogTask task;

    ContinueDownloadListener(ErrorDialogTask task) {
        this.task = task;
    }

    public final void onClick(DialogInterface dialog, int which) {
        DownloadService.forceReload = true;
    }
}
