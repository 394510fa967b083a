/*
 * Each code maps to a fixed error number; for example, DISK_LESS (6) becomes -20006. NULL (0) is
 * the state every run starts from.
 */
package jp.co.alnovio.common;

/** ダウンロードの終了状態. code はエラー番号 -20000 - code (通知では -code) */
enum DownloadStatus {
    NULL(0), NET_CONNECT(4), DOWNLOAD(2), LOAD_LIST(8), SAVE_FILE(3), DISK_LESS(6), VERIFY(7);

    final int code;

    DownloadStatus(int code) {
        this.code = code;
    }
}
