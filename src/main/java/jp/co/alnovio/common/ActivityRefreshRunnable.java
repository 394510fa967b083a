package jp.co.alnovio.common;

/**
 * Wraps OHActivity.clearDialog() as a Runnable so it can be posted to a handler.
 */
final class ActivityRefreshRunnable implements Runnable {
    
    public final void run() {
        OHActivity.clearDialog();
    }
}
