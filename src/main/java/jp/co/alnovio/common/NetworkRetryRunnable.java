/*
 * When run, reshows dialog 101010, which download builds as the network retry notice.
 */
package jp.co.alnovio.common;

final class NetworkRetryRunnable implements Runnable {
    
    public final void run() {
        OHActivity.reshowDialog(101010);
    }
}
