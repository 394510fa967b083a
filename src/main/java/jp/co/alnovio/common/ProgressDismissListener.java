/*
 * Forwards the stored error code to onDialogEvent however the plain OK error dialog closes; in
 * download, a negative code finishes the activity.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

final class ProgressDismissListener implements DialogInterface.OnDismissListener {
    final ErrorDialogTask task;
    private final OHActivity activity;
    private final Integer code;

    ProgressDismissListener(ErrorDialogTask task, OHActivity activity, Integer code) {
        this.task = task;
        this.activity = activity;
        this.code = code;
    }

    public final void onDismiss(DialogInterface dialog) {
        GameFileStore.logWithCaller("sendprogress:onDismiss");
        activity.onDialogEvent(code);
    }
}
