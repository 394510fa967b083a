/*
 * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed for
 * startActivity to work. The click ignores which button and dialog it came from.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system's application management screen, where the app can be force-stopped.
 */
final class OpenManageAppsListener implements DialogInterface.OnClickListener {
    final ErrorDialogTask task;

    OpenManageAppsListener(ErrorDialogTask task) {
        this.task = task;
    }

    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        OHActivity.appContext.startActivity(intent);
    }
}
