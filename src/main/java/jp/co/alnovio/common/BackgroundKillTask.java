/*
 * Ends other apps' running services and processes in the background, then picks the next startup
 * step on the UI thread. doInBackground walks the running-service list and then the
 * running-process list, skipping the Play Store and any name starting with the app's own prefix,
 * and stops early when cancelled. onPostExecute reads the activity again through the weak
 * reference and then shuts down, opens storage path selection, or carries on startup through
 * init.proceed.
 */
package jp.co.alnovio.common;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

// 他アプリのサービス・プロセスを終了させるタスク
final class BackgroundKillTask extends AsyncTask {
   
    /**
     * Weak, so a pending task does not keep the activity alive; both callbacks must cope with it
     * being gone.
     */
    private WeakReference activityRef;
       
    public BackgroundKillTask(init activity) {
        activityRef = new WeakReference(activity);
    }

    protected final Object doInBackground(Object[] params) {
        int ret = 0;

        init activity = (init)activityRef.get();
        
        init.logWithCaller("st0:act=" + activity);

        if (activity == null) {
            init.logWithCaller("st1");
            // Result 3 marks a vanished activity; a cancelled pass returns 4 and a full pass
            // returns 0.
            ret = 3;
        } else {
            init.logWithCaller("st2");
            ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            // At most 100 services are returned.
            List rs = am.getRunningServices(100);
            if (rs != null) {
                init.logWithCaller("rs.count=" + rs.size());
                Iterator i = rs.iterator();
                while(i.hasNext()) {
                    ActivityManager.RunningServiceInfo info = (ActivityManager.RunningServiceInfo)(i.next());
                    if (isCancelled()) return 4;

                    String pack = info.service.getPackageName();
                    if (pack.equals("com.android.vending") || pack.startsWith("jp.co.alnovio.isw")) {
                        continue;
                    }
                    init.logWithCaller("kill:" + pack + ":" + info.pid + ":" + info.process);
                    am.killBackgroundProcesses(pack);
                    // A pid of 0 means the service has no process of its own, so only the
                    // package-level call is made.
                    if (info.pid != 0) {
                        android.os.Process.killProcess(info.pid);
                    }
                }
            }

            List rp = am.getRunningAppProcesses();
            if (rp != null) {
                init.logWithCaller("rs.count=" + rp.size());
                Iterator i = rp.iterator();
                while(i.hasNext()) {
                    ActivityManager.RunningAppProcessInfo op = (ActivityManager.RunningAppProcessInfo)(i.next());
                    if (isCancelled()) return 4;

                    String proc = op.processName;
                    // Process names get the same exclusions; a name like
                    // "jp.co.alnovio.isw:remote" still matches the prefix.
                    if (proc.equals("com.android.vending") || proc.startsWith("jp.co.alnovio.isw")) {
                        continue;
                    }
                    init.logWithCaller("kill:" + proc + ":" + op.pid);
                    am.killBackgroundProcesses(proc);
                    if (op.pid != 0) {
                        android.os.Process.killProcess(op.pid);
                    }
                }
            }
            
            System.gc();
        }
        return ret;
    }

    /**
     * Left empty: a cancelled task gets this call instead of onPostExecute, so no next step is
     * taken.
     */
    protected final void onCancelled() {}

    protected final void onPostExecute(Object result) {
        init activity = (init)activityRef.get();
        init.logWithCaller("act=" + activity);
        if (activity == null) return;

        if (activity.isFinishing()) {
            init.logWithCaller("st4");
            activity.needUpdate = !init.forced;
            AppLifecycle.shutdown();
        } else if (GameFileStore.downloadPath == null && GameFileStore.storagePaths.length > 1){
            init.logWithCaller("st5");
            activity.startSelectPath();
        } else {
            init.logWithCaller("st6");
            // The activity is itself a Runnable on its handler; its pending callbacks are removed
            // before proceed so they cannot fire afterward.
            activity.handler.removeCallbacks(activity);
            init.proceed(activity);
        }
    }
}
