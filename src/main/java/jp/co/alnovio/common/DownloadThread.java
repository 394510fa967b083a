/*
 * Runs the download steps in order on its own thread for DownloadService and turns the first
 * failure into one code. A failed version check on connection gives 30001; any other failure gives
 * -20000 minus the status code, so SAVE_FILE gives -20003. An OutOfMemoryError is logged and
 * reported as -20005. A zero code shows no notification, and the service stops itself in every
 * case.
 */
package jp.co.alnovio.common;

/**
 * ダウンロードの一回分: バージョン確認、一覧の更新、整理、ダウンロード. 実行中に再び開始されたら
 * (startCount > 0) 最初からやり直す. 失敗は showNotification で伝え、最後にサービスを止める
 */
final class DownloadThread extends Thread {
    final DownloadService service;

    DownloadThread(DownloadService service) {
        this.service = service;
    }

    public final void run() {
        int code = 0;
        try {
            do {
                // startCount is cleared before the steps run, so a start request made during them
                // makes the loop run again.
                service.startCount = 0;
                service.status = DownloadStatus.NULL;
                if (!service.checkVersion()) {
                    // 開始時に接続できない
                    code = service.status == DownloadStatus.NET_CONNECT ? 30001 : -20000 - service.status.code;
                    break;
                }
                if (!service.updateList()) {
                    // 保存済みの一覧 (file.lst) を読み込めたら、もう一度
                    if (service.status == DownloadStatus.LOAD_LIST) {
                        init.checkDataVersion();
                    }
                    // The second updateList is tried only after a list-load failure that leaves a
                    // nonzero data version from the saved list; any other failure ends the run.
                    if (service.status != DownloadStatus.LOAD_LIST || GameFileStore.dataVersion == 0 || !service.updateList()) {
                        code = -20000 - service.status.code;
                        break;
                    }
                }
                DownloadService.cleanupEntries(service);
                DownloadService.rebuildList(service);
                if (!DownloadService.runDownload(service)) {
                    code = -20000 - service.status.code;
                    break;
                }
            } while (service.startCount > 0);
        } catch (OutOfMemoryError e) {
            GameFileStore.logException(e);
            code = -20005;
        }
        if (code != 0) {
            service.showNotification(code);
        }
        service.stopSelf();
    }
}
