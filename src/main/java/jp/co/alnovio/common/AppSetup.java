/*
 * Sets up the shared GameFileStore state without an activity. Settings are applied and the uid
 * query suffix is rebuilt on every call, while storage paths and the main-looper Handler are
 * created only when still missing.
 */
package jp.co.alnovio.common;

import android.os.Handler;
import android.os.Looper;

/** サービスがアクティビティなしで動けるよう、init と同じ設定を用意する */
final class AppSetup {
    static void initialize() {
        init.applyAppSettings(OHActivity.appContext);
        if (GameFileStore.baseDir == null) {
            init.findStoragePaths();
        }
        GameFileStore.uidParam = "&uid=" + GameFileStore.getGoogleAccounts();
        if (GameFileStore.handler == null) {
            GameFileStore.handler = new Handler(Looper.getMainLooper());
        }
    }
}
