/*
 * Handles a package broadcast: when the data string names this app's package it reapplies app
 * settings and, if the data version check fails, locates and checks storage. A failed storage
 * check or a disk id result of -2 shows a storage error, while 0 tells ActivityResultHandler that
 * storage is ready.
 */
package jp.co.alnovio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OHActivity.updateDebugFlag(context.getApplicationInfo());
        GameFileStore.logMessage("InstReceiver#onReceive", String.valueOf(intent.getAction()) + "　:　"
                + intent.getDataString());

        // インストール済パッケージ名の取得
        String pn = intent.getDataString();
        // 加えられたパッケージ名が自身であると判定された
        if (pn.indexOf(context.getPackageName()) > 0) {
            init.applyAppSettings(context.getApplicationContext());
            if(!init.checkDataVersion()) {
                // Storage paths are found only when baseDir is not yet set.
                if(GameFileStore.baseDir == null) init.findStoragePaths();
                if(!init.checkStorage()) GameFileStore.showSdCardError(context);
                else {
                    int sdCardError = init.checkDiskId();
                    // Values other than -2, -1 and 0 are neither logged nor acted on.
                    switch(sdCardError) {
                    case -2:
                        GameFileStore.logMessage("InstReceiver", "checkSdId=-2");
                        GameFileStore.showSdCardError(context);
                        break;
                    case -1:
                        GameFileStore.logMessage("InstReceiver", "checkSdId=-1");
                        break;
                    case 0:
                        GameFileStore.logMessage("InstReceiver", "checkSdId=0");
                        ActivityResultHandler.onStorageReady();
                        break;
                    }
                }
            }
        }
    }
}
