/*
 * Starts and stops DownloadService through the application context, so the calls work without a
 * live activity; a second start reaches the service that is already running.
 */
package jp.co.alnovio.common;

import android.content.Intent;

/** アプリ全体の処理の開始・停止 */
public final class AppLifecycle {
    /** ダウンロード画面の表示時: ダウンロードを開始 (実行中なら再開) する */
    static void resume() {
        OHActivity.appContext.startService(new Intent(OHActivity.appContext, DownloadService.class));
    }

    /** 終了時: ダウンロードを止める */
    static void shutdown() {
        OHActivity.appContext.stopService(new Intent(OHActivity.appContext, DownloadService.class));
    }
}
