/*
 * Startup activity that shows a splash logo, checks the heap size, works out which storage mount
 * holds the game data, confirms that storage by a 32-digit disk id, and then hands off to the main
 * activity. Most state lives in static GameFileStore fields. applyAppSettings must run before
 * findStoragePaths, which reads appContext. findStoragePaths must run before checkStorage and
 * checkDiskId, which read baseDir and storagePaths. checkEnvironment chains these checks, and
 * proceed then either runs the version check or launches main in mode 1 when the file list shows
 * missing data. Navigation requested during the splash wait is held in waiting and pendingAction
 * until run() fires.
 */
package jp.co.alnovio.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import jp.co.alnovio.isw.AdvRun;
import jp.co.alnovio.isw.PackFileEntry;
import jp.co.alnovio.isw.R;
import jp.co.alnovio.isw.main;

public class init extends OHActivity implements Runnable
{
    /**
     * Splash logo drawables; onCreate sets only the first one.
     */
    static final int[] logoResIds = { R.drawable.res_logo_alnovio, R.drawable.res_logo_partner, R.drawable.res_logo_app };

    int retryCount = 0;
    ImageView splashImage;
    /**
     * When true, the next onVersionChecked call resets it and launches main in mode 1 instead of
     * checking the version again.
     */
    boolean needUpdate = false;
    final Handler handler = new Handler();
    /**
     * True from onCreate until run() or proceed clears it; while set, startSelectPath and
     * startMain only record pendingAction.
     */
    boolean waiting;
    /**
     * Deferred navigation for run(): 1 opens path selection, 2 starts main, and 0 does nothing.
     */
    private int pendingAction = 0;
    int counter = 0;
    static boolean forced = false;

    /**
     * Refuses to start when the heap limit is under 48,000,000 bytes by showing dialog 101005,
     * unless both the first Google account name and the device model equal the fixed exemption
     * values; otherwise it starts BackgroundKillTask.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        clearDialog();
        if (Runtime.getRuntime().maxMemory() < 48000000L)
        {   // 48MB未満
            AccountManager manager = AccountManager.get(getApplicationContext());
            Account[] accounts = manager.getAccountsByType("com.google");
            final String accountName = accounts.length > 0 ? accounts[0].name : "";
            // The dialog is skipped only when both values match; a mismatch in either one shows
            // it.
            if (!accountName.equals("tester@mail.example") || !Build.MODEL.equals("N-06C"))
            {   // 内蔵メモリの少ない端末を除外
                logWithCaller(Runtime.getRuntime().maxMemory() + ":" + accountName + ":" + Build.MODEL);
                showDialog(101005);
                return;
            }
        }

        (new BackgroundKillTask(this)).execute();
    }

    @Override
    public void onStop()
    {
        GameFileStore.logMessage("init.onStop", "st0");
        super.onStop();
    }

    @Override
    public void onResume()
    {
        clearDialog();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        GameFileStore.logMessage("init.onPause", "st0");
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        GameFileStore.logMessage("init", "onDestroy");
        super.onDestroy();
        // The drawable is dropped after super.onDestroy so the view no longer holds the splash
        // image.
        splashImage.setImageDrawable(null);
    }

    @Override
    public void onActivityResult(int nReqCode, int resultCode, Intent data)
    {
        GameFileStore.logMessage("init.onActivityResult", "st0");
        // Any result other than RESULT_OK from the path selection started with request code 0
        // finishes the activity; an OK result does nothing here.
        if (resultCode != RESULT_OK)
        {
            GameFileStore.logMessage("init.onActivityResult", "st1");
            logWithCaller("finish");
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // These are set before super.onCreate, along with the debug flag and the store context, so
        // they are in place while the base class initialises.
        finishOnError = true;
        updateDebugFlag(getApplicationInfo());
        GameFileStore.setContext(getApplicationContext());
        super.onCreate(savedInstanceState);
        // Storage candidates are known before BackgroundKillTask decides on path selection, and the
        // key set here decrypts the table text, which every screen's parseScriptTables reads.
        applyAppSettings(getApplicationContext());
        findStoragePaths();
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole raw
        // resource as one string; an empty resource would make next() throw.
        GameFileStore.script = GameFileStore.loadItemText(new Scanner(getResources().openRawResource(R.raw.items), "UTF-8").useDelimiter("\\A").next(), false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must be called before setContentView, and here it runs before the
        // layout is set below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Drops the adventure canvas bitmaps and requests a collection to free heap before the
        // splash image loads.
        AdvRun.bgCanvasBitmap = null;
        AdvRun.bgBackBitmap = null;
        System.gc();

        splashImage = new ImageView(getApplicationContext());
        splashImage.setImageResource(logoResIds[0]);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout layout = new RelativeLayout(getApplicationContext());
        setContentView(layout);
        RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rlLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(splashImage, rlLP);

        // commit() writes the "opmovie" flag synchronously, before the timers are started.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("opmovie", true);
        editor.commit();

        // Two timers are started: SplashDelayRunnable after 3 seconds, and this activity's run()
        // after 10 seconds, which ends the waiting period and performs any navigation deferred in
        // the meantime.
        handler.postDelayed(new SplashDelayRunnable(this), 3000);

        waiting = true;
        handler.postDelayed(this, 10000L);

        System.gc();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each dialog by id. Ids 101001, 101003 and 101004 finish the activity when their
        // builder returns null, and unknown ids go to the base class.
        Dialog result;

        switch (id)
        {
        case 1000:
            result = new SdCardMissingDialog(this,
                      "ＳＤカードが挿入されていません。\n"
                    + "このアプリにはＳＤカードが必要です。\n\n"
                    + "ＯＳをアップデートした場合、ＳＤのパスが変わり認識できなくなっている可能性があります。",
                    "SDのパスを選択し直す", "終了").createDialog(this, true);
            break;

        case 101000:
            result = new SdCardChoiceDialog(this,
                      "ゲームデータをダウンロードしたSDカードではありません。\n"
                    + "このSDにダウンロードし直す場合は「再ダウンロード」を、\n"
                    + "ＳＤフォルダを選択し直す場合は「ＳＤの選択」を、\n"
                    + "ゲームを終了しSDを差し替える時は端末の戻るボタンを押して下さい。",
                    "再ダウンロード", "ＳＤの選択").createDialog(this, false);
            break;

        case 101001:
            result = new OldDataDeleteDialog(this,
                    "旧バージョンで保存されたダウンロードデータに不具合がございましたため、旧バージョンデータを削除後、再ダウンロードを行ないます。\n"
                    + "削除後、アプリは終了されます。再起動を行なうとデータのダウンロードを開始します。",
                    "削除する", "削除せず終了する").createDialog(this, true);
            // With no dialog to show, the activity finishes and the resolved storage paths are
            // cleared, so the next start resolves them again.
            if (result == null)
            {
                logWithCaller("finish");
                finish();
                GameFileStore.storageRoot = null;
                GameFileStore.baseDir = null;
            }
            break;

        case 101002:
            result = new BaseFileAdminAction(this)
                    .createDialog(this, "削除失敗しました。", "OK", null, true);
            break;

        case 101003:
            // Removes the pending 10-second run() so it cannot navigate while the update prompt is
            // showing.
            handler.removeCallbacks(this);
            result = new GooglePlayUpdateDialog(this,
                    "最新版のアプリがGooglePlayにアップされています。\n"
                    + "GooglePlayより更新を行なって下さい。\n\n"
                    + "※アプリが最新版でなかった場合、購入されたゲームデータが正常にダウンロードできません。",
                    "GooglePlayに接続", "更新せずにアプリを起動").createDialog(this, true);
            if (result == null)
            {
                logWithCaller("finish");
                finish();
            }
            break;

        case 101004:
            // Removes the pending run() in the same way as for 101003, here before the download
            // prompt.
            handler.removeCallbacks(this);
            result = new DownloadConfirmDialog(this,
                    "最新版のゲームデータがアップされています。\nダウンロードを行ないますか？\n\n"
                    + "※ダウンロード開始後は完了するまでゲームはできません。\n", "ダウンロード開始",
                    "ダウンロードせずにアプリを起動").createDialog(this, true);
            if (result == null)
            {
                logWithCaller("finish");
                finish();
            }
            break;

        case 100:
            result = new BaseFileAdminAction(this)
                    .createDialog(this, "サーバーに接続できませんでした。", "OK", null, true);
            break;

        case 101005:
            result = new BaseFileAdminAction(this)
                    .createDialog(this, "メモリ不足で起動ができません。\nRAM容量が1GByte未満の端末には対応していません。\n1GByte以上の場合は、端末購入後にインストールした全てのサービスを停止させてみて下さい。",
                    "アプリを終了", null, true);
            break;

        default:
            result = super.onCreateDialog(id);
            break;

        }
        return result;
    }

    @Override
    public final void onDialogEvent(int eventId)
    {
        // Event 30000 continues with a version check and 30001 skips it; all other ids go to the
        // base class.
        switch (eventId)
        {
        case 30000:
            onVersionChecked(true);
            break;
        case 30001:
            onVersionChecked(false);
            break;
        default:
            super.onDialogEvent(eventId);
            break;
        }
    }

    private void onVersionChecked(boolean notSkip)
    {
        // Three outcomes are possible. A pending update flag launches main in mode 1 and resets
        // the flag; a skip starts main in mode 6; otherwise VersionCheckTask runs again with
        // argument 0.
        GameFileStore.logMessage("init", "afterChkAppVer:notskip=" + notSkip + ":needupdate=" + needUpdate);
        if (needUpdate)
        {
            needUpdate = false;
            launchMain();
        }
        else if (!notSkip)
        {
            startMain();
        }
        else
        {
            (new VersionCheckTask(this)).execute(new Integer[] { 0 });
        }
    }

    @Override
    public void run()
    {
        // Fired by the 10-second post from onCreate. Clearing waiting first lets the
        // startSelectPath and startMain calls below act instead of deferring again.
        waiting = false;
        switch (pendingAction)
        {
        case 1:
            startSelectPath();
            break;

        case 2:
            startMain();
            break;
        }
    }

    final void startSelectPath()
    {
        if (waiting)
        {
            pendingAction = 1;
        }
        else
        {
            // Clearing baseDir makes checkEnvironment resolve the paths again after SelectPath
            // returns; request code 0 is handled in onActivityResult.
            GameFileStore.baseDir = null;
            startActivityForResult(new Intent(getApplicationContext(), SelectPath.class), 0);
        }
    }

    final void launchMain()
    {
        // Starts main in mode 1 with FLAG_ACTIVITY_CLEAR_TOP and finishes at once, without
        // checking waiting.
        Intent intent = new Intent(getApplicationContext(), main.class);
        intent.putExtra("mode", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        GameFileStore.logMessage("init.loaded", "finish6");
        finish();
    }

    final void startMain()
    {
        if (waiting)
        {
            pendingAction = 2;
        }
        else
        {
            // Starts main in mode 6 and clears the current-activity reference, which checkStorage
            // and checkDiskId test before raising dialogs, then finishes.
            Intent intent = new Intent(getApplicationContext(), main.class);
            intent.putExtra("mode", 6);
            startActivity(intent);
            setCurrentActivity(null);

            logWithCaller("finish");
            finish();
        }
    }

    // Ends the splash wait, then goes to the version check when the data is complete, otherwise to the download
    static void proceed(init a)
    {
        // Clearing waiting here means that later startMain or startSelectPath calls act
        // immediately rather than waiting for run().
        a.waiting = false;
        // Any failed check stops here, without a version check or a download.
        if (!a.checkEnvironment())
        {
            return;
        }
        if (isDataLoaded())
        {
            (new VersionCheckTask(a)).execute(new Integer[] { 0 });
        }
        else
        {
            a.launchMain();
        }
    }

    final boolean checkEnvironment()
    {
        // Cancels this app's notification with id 1.
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(1);

        try
        {
            getPackageManager().getApplicationInfo(getPackageName(), 0);
        }
        catch (Exception e)
        {
            GameFileStore.logException(e);
        }
        catch (Error e)
        {
            GameFileStore.logException(e);
        }

        // The paths are resolved again when an earlier step cleared them, for example
        // startSelectPath or a failed checkStorage. applyAppSettings runs first because
        // findStoragePaths reads appContext and the saved dlpath.
        if (GameFileStore.baseDir == null || GameFileStore.downloadPath == null)
        {
            applyAppSettings(getApplicationContext());

            if (!findStoragePaths())
            {
                return false;
            }
        }

        if (GameFileStore.handler == null)
        {
            // A Handler is created on the calling thread when none is stored yet.
            GameFileStore.handler = new Handler();
        }

        if (!checkStorage())
        {
            return false;
        }

        // Passes only when checkDiskId returns 0. A result of -1 also fails here, although
        // writeDiskId has already launched main by then.
        return checkDiskId() >= 0;
    }

    public static void applyAppSettings(Context context)
    {
        // Loads the display scale, package name, key text and saved download path into
        // GameFileStore, then stores the context that the static storage methods use for
        // preferences.
        WindowManager manager = (WindowManager)context.getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        // screenScale scales the shorter screen side against 720. For example, 480×800 gives 480 /
        // 720 ≈ 0.667.
        float w = display.getWidth();
        float h = display.getHeight();
        if (w < h) {
            GameFileStore.screenScale = w / 720f;
        }
        else {
            GameFileStore.screenScale = h / 720f;
        }
        logWithCaller("iScale=" + GameFileStore.screenScale);

        GameFileStore.packageName = context.getPackageName();
        String url = "https://data.example/getdata.php?";
        int pos = url.indexOf(":", 8);
        if (debuggable && pos >= 0)
        {
            // drop the port part of the address
            url = url.substring(0, pos) + url.substring(pos + 4);
        }
        GameFileStore.sStrKeyText = url.getBytes();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // This is null when no path has been saved yet, which findStoragePaths treats as no user
        // choice.
        GameFileStore.downloadPath = settings.getString("dlpath", null);
        GameFileStore.logMessage("init.setAppVal", "dlpath=" + GameFileStore.downloadPath);

        appContext = context;
    }

    // Collects candidate storage mount points and resolves the download path
    public static boolean findStoragePaths()
    {
        int i;
        String key;
        String value;
        File f;
        String[] mntPath;

        // The primary external storage becomes the first candidate.
        GameFileStore.storageRoot = Environment.getExternalStorageDirectory().getPath();
        ArrayList<String> mntList = new ArrayList<String>();
        if (GameFileStore.storageRoot != null && GameFileStore.storageRoot.length() > 0)
        {
            mntList.add(GameFileStore.storageRoot);
            // i is the insertion index just behind the primary root: 1 when the root is listed and
            // 0 otherwise. Secondary-storage entries placed at i therefore come before the other
            // candidates.
            i = 1;
        }
        else
        {
            i = 0;
        }

        // Environment variables add candidates. Keys containing USB and values equal to the root
        // are skipped. EXTERNAL_ values go to the end, and SECOND_/SECONDARY_..._STORAGE values go
        // to index i. Other /mnt/ values whose lowercase text contains sd, card or ext go to the
        // end, unless the key contains PATH.
        for (Map.Entry<String, String> entry : System.getenv().entrySet())
        {
            key = entry.getKey();
            value = entry.getValue();

            if (key.indexOf("USB") >= 0 || GameFileStore.storageRoot.equals(value))
            {
                continue;
            }
            else if (key.startsWith("EXTERNAL_"))
            {
                mntList.add(value);
            }
            else if (key.endsWith("_STORAGE")
                  && (key.startsWith("SECOND_") || key.startsWith("SECONDARY_")))
            {
                // Inserting at the same index puts a later secondary entry ahead of an earlier
                // one.
                mntList.add(i, value);
            }
            else if (key.indexOf("PATH") == -1 && value.startsWith("/mnt/"))
            {
                if (value.toLowerCase().matches(".*(sd|card|ext).*"))
                {
                    mntList.add(value);
                }
            }

        }


        // A value containing ':' is a list of paths. It is removed, and each part that starts with
        // /mnt/, lacks usb and contains sd, card or ext is appended. idx is then stepped back so
        // the element that moved into this slot is still examined. For example
        // "/mnt/sdcard2:/mnt/usbdisk" is replaced by "/mnt/sdcard2" at the end.
        for (int idx = 0; idx < mntList.size(); idx++)
        {
            value = mntList.get(idx);
            if (value.indexOf(":") >= 0)
            {
                mntList.remove(idx);
                mntPath = value.split(":");
                for (int j = 0; j < mntPath.length; j++)
                {
                    value = mntPath[j];
                    if (value.startsWith("/mnt/") && value.toLowerCase().indexOf("usb") == -1
                            && value.toLowerCase().matches(".*(sd|card|ext).*"))
                    {
                        mntList.add(value);
                    }
                }
                idx -= 1;
            }
        }

        // For four specific device models a fixed path is inserted at index i; for the first model
        // it also replaces the primary root.
        if (android.os.Build.MODEL.equals("IS12S"))
        {
            GameFileStore.storageRoot = "/mnt/ext_card";
            value = GameFileStore.storageRoot;
            mntList.add(i, value);
        }
        else if (android.os.Build.MODEL.equals("SO-03D") || android.os.Build.MODEL.equals("SO-04D"))
        {
            value = "/mnt/sdcard/external_sd";
            mntList.add(i, value);
        }
        else if (android.os.Build.MODEL.equals("SC-06D"))
        {
            value = "/mnt/extSdCard";
            mntList.add(i, value);
        }
        else if (android.os.Build.MODEL.equals("edenTABET701"))
        {
            value = "/mnt/sdcard";
            mntList.add(i, value);
        }

        // Removes later duplicates of each entry, then removes the entry itself when it is not an
        // existing directory, stepping i back after each removal. For example ["/a", "/b", "/a"]
        // becomes ["/a", "/b"] when both exist.
        for (i = 0; i < mntList.size(); i++)
        {
            value = mntList.get(i);
            if (i < mntList.size() - 1)
            {
                for (int j = i + 1; j < mntList.size(); j++)
                {
                    if (mntList.get(j).equals(value))
                    {
                        mntList.remove(j);
                        j -= 1;
                    }
                }
            }

            f = new File(value);
            if (!f.isDirectory())
            {
                mntList.remove(i);
                i -= 1;
            }
        }

        GameFileStore.storagePaths = mntList.toArray(new String[0]);

        logWithCaller(GameFileStore.downloadPath);
        // A saved path that no longer exists is searched for among the candidates. Each
        // candidate's disk.id is compared with the saved id, and the first match becomes the new
        // dlpath and is saved. Without a match the old path stays.
        if (GameFileStore.downloadPath != null)
        {
            f = new File(GameFileStore.downloadPath);
            if (!f.isDirectory())
            {
                SharedPreferences settings;
                String sdid = GameFileStore.sdId;
                if (sdid == null)
                {
                    settings = PreferenceManager.getDefaultSharedPreferences(appContext);
                    sdid = settings.getString("sdid", null);
                }
                for (i = 0; i < GameFileStore.storagePaths.length; i++)
                {
                    try
                    {
                        byte[] buf = new byte[32];
                        FileInputStream fis;
                        fis = new FileInputStream(
                                new File(GameFileStore.storagePaths[i] + "/jp.co.alnovio.isw/data/disk.id"));
                        // Reads at most 32 bytes, the length that writeDiskId writes. A failure
                        // for one candidate is ignored and the search moves on.
                        fis.read(buf);
                        fis.close();
                        if (sdid.equals(new String(buf)))
                        {
                            GameFileStore.downloadPath = GameFileStore.storagePaths[i];
                            settings = PreferenceManager.getDefaultSharedPreferences(appContext);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("dlpath", GameFileStore.downloadPath);
                            editor.commit();
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        // With no saved path and a single candidate, the primary storage becomes the download path.
        // onPrimaryStorage marks it as primary, so checkStorage can use the system mount state.
        if (GameFileStore.downloadPath == null)
        {
            if (GameFileStore.storageRoot != null && GameFileStore.storagePaths.length < 2)
            {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("dlpath", GameFileStore.storageRoot);
                editor.commit();
                GameFileStore.downloadPath = GameFileStore.storageRoot;
                GameFileStore.onPrimaryStorage = true;
            }
        }
        else if (GameFileStore.storageRoot != null && GameFileStore.storageRoot.equals(GameFileStore.downloadPath))
        {
            GameFileStore.onPrimaryStorage = true;
        }
        else
        {
            GameFileStore.storageRoot = GameFileStore.downloadPath;
        }

        if (GameFileStore.storageRoot != null)
        {
            // baseDir ends with a slash, so callers append "data/..." directly.
            GameFileStore.baseDir = GameFileStore.storageRoot + "/jp.co.alnovio.isw/";
        }

        // False only when no download path could be fixed and there are two or more candidates, so
        // one still has to be chosen.
        return GameFileStore.downloadPath != null || GameFileStore.storagePaths.length < 2;
    }

    public static boolean checkStorage()
    {
        // Primary storage passes when the system reports it mounted, read-write or read-only;
        // other storage passes when its LOST.DIR directory exists. Failing that, and only with a
        // current activity, storage whose disk.id matches the saved id is accepted.
        if (GameFileStore.onPrimaryStorage)
        {
            final String state = Environment.getExternalStorageState();
            if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) || state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY))
            {
                return true;
            }
        }
        else
        {
            File f = new File(GameFileStore.storageRoot + "/LOST.DIR");
            if (f.isDirectory())
            {
                return true;
            }
        }

        if (getCurrentActivity() != null)
        {
            if (GameFileStore.baseDir != null)
            {
                if (GameFileStore.sdId == null)
                {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
                    GameFileStore.sdId = settings.getString("sdid", null);
                }

                if (GameFileStore.sdId != null)
                {
                    try
                    {
                        byte[] buf = new byte[32];
                        FileInputStream fis;
                        fis = new FileInputStream(
                                new File(GameFileStore.baseDir + "data/disk.id"));
                        fis.read(buf);
                        fis.close();

                        if (GameFileStore.sdId.equals(new String(buf)))
                        {
                            return true;
                        }
                    }
                    catch (Exception e)
                    {
                        GameFileStore.logException(e);
                    }
                }
            }

            // Dialog 1000 is shown when a path was chosen or there is at most one candidate; with
            // several candidates and no choice, no dialog is raised here. In both cases the roots
            // are cleared, so checkEnvironment resolves them again next time.
            if (GameFileStore.downloadPath != null || GameFileStore.storagePaths.length <= 1)
            {
                reshowDialog(1000);
            }

            GameFileStore.storageRoot = null;
            GameFileStore.baseDir = null;
            return false;
        }

        // With no current activity, this fails without a dialog and leaves the paths as they are.
        return false;
    }

    // Deletes a file or a directory with all of its contents
    static boolean deleteRecursive(File file)
    {
        // Children are deleted first because File.delete removes only empty directories. The first
        // failure stops the walk and returns false, leaving the remaining files in place.
        if (file.isDirectory())
        {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++)
            {
                if (!deleteRecursive(new File(file, children[i])))
                {
                    return false;
                }
            }
        }
        return file.delete();
    }

    final void writeDiskId() throws IOException
    {
        // Generates a new 32-digit id, saves it as the "sdid" preference, writes it to
        // data/disk.id under baseDir, then launches main in mode 1. The data directory must
        // already exist, which setUpdateMarker(true) ensures in checkDiskId.
        final int randRadix = 10;
        byte[] buf = new byte[32];
        Random rand = new Random();
        for (int i = 0; i < 32; i++)
        {
            final int diff = 0x30;
            // Masking with 0xffffff keeps the value non-negative, and % 10 plus 0x30 gives an
            // ASCII digit. For example 0xABCDEF = 11259375, % 10 = 5, and 5 + 48 = 53, which is
            // '5'.
            buf[i] = (byte)((rand.nextInt() & 0xffffff) % randRadix + diff);
        }

        // checkStorage, checkDiskId and findStoragePaths compare the file contents against this
        // in-memory and saved value.
        GameFileStore.sdId = new String(buf);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("sdid", GameFileStore.sdId);
        editor.commit();

        FileOutputStream fos = new FileOutputStream(new File(GameFileStore.baseDir + "data/disk.id"));
        fos.write(GameFileStore.sdId.getBytes());
        fos.close();
        launchMain();
    }

    public static boolean setUpdateMarker(boolean create)
    {
        // With create true, makes baseDir and then its data directory, one level each since mkdir
        // creates no parents, and creates an empty data/update file; the result is whether that
        // file exists afterwards. With create false, deletes the marker, and a missing marker
        // counts as success.
        boolean result = false;
        if (create)
        {
            try
            {
                File f = new File(GameFileStore.baseDir);
                if (!f.isDirectory())
                {
                    if (f.isFile() || !f.mkdir())
                    {
                        return false;
                    }
                }

                f = new File(GameFileStore.baseDir + "data/");
                if (!f.isDirectory())
                {
                    if (f.isFile() || !f.mkdir())
                    {
                        return false;
                    }
                }

                FileOutputStream fos = new FileOutputStream(new File(GameFileStore.baseDir + "data/update"));
                fos.close();
            }
            catch (Exception e)
            {
                GameFileStore.logException(e);
            }
            // Checked after the try, so a logged exception still yields the real state of the
            // file.
            result = (new File(GameFileStore.baseDir + "data/update")).exists();
        }
        else
        {
            File f = new File(GameFileStore.baseDir + "data/update");
            if (f.exists())
            {
                result = f.delete();
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    public static boolean checkDataVersion()
    {
        GameFileStore.logTrace("checkDataVer:" + GameFileStore.fileEntries + ":" + GameFileStore.dataVersion);
        // Loads the file list only when no entries are cached. A zero version from readFileList
        // leaves the cache empty and dataVersion unchanged. The check passes when dataVersion is
        // at least the fixed threshold.
        if (GameFileStore.fileEntries == null)
        {
            ArrayList<PackFileEntry> list = new ArrayList<PackFileEntry>();
            long ver = readFileList(list);
            if (ver != 0)
            {
                GameFileStore.fileEntries = list.toArray(new PackFileEntry[0]);
                GameFileStore.dataVersion = ver;
            }
        }
        long NEXT_VERSION = 1335867379;
        GameFileStore.logMessage("init", "version=" + GameFileStore.dataVersion + ":" + NEXT_VERSION);
        return GameFileStore.dataVersion >= NEXT_VERSION;
    }

    // True when the data is current and every file entry has been downloaded
    static boolean isDataLoaded()
    {
        // pendingCount is set to 3 on entry and masked with 2 before each return; from 3 that
        // leaves 2.
        DownloadService.pendingCount = 3;
        // Data counts as loaded only when the version passes, entries exist and no update marker
        // from setUpdateMarker is present.
        if (checkDataVersion() && GameFileStore.fileEntries != null
                && !(new File(GameFileStore.baseDir + "data/update")).exists())
        {
            DownloadService.inSecondPass = true;
            boolean allLoaded = true;
            for (int i = 0; i < GameFileStore.fileEntries.length; i++)
            {
                PackFileEntry entry = GameFileStore.fileEntries[i];
                GameFileStore.logAdvMessage(entry.fileName, "st1:" + entry.flags);
                // Flags 0 marks an entry not yet downloaded. Missing names starting with "m", "n"
                // or "st" also clear inSecondPass.
                if (entry.flags == 0)
                {
                    if (entry.fileName.startsWith("m") || entry.fileName.startsWith("n") || entry.fileName.startsWith("st"))
                    {
                        DownloadService.inSecondPass = false;
                    }
                    allLoaded = false;
                }
            }
            if (allLoaded)
            {
                DownloadService.pendingCount &= 2;
                return true;
            }
        }
        GameFileStore.logMessage("init", "update in init()");
        DownloadService.pendingCount &= 2;
        return false;
    }

    // Parses the file list index: a 10 byte header followed by 58 byte entries
    public static long readFileList(ArrayList<PackFileEntry> list)
    {
        // Offsets inside one 58-byte entry: page index short at 0, 8 bytes copied as key at 2,
        // file size at 10, timestamp at 18, flags int at 26, 4-byte short name at 30, 16-byte
        // zero-padded file name at 34 and 8-byte signature at 50, ending at 58.
        final int INDEX_BASE_LEN = 10;
        final int INDEX_ENT_LEN = 58;

        final int FNAME_SIZE   = 16;
        final int SNAME_SIZE   =  4;
        final int KEY_SIZE     =  8;

        final int INDEX_ADDR_POS = 0;
        final int INDEX_FOFS_POS = INDEX_ADDR_POS + 2;
        final int INDEX_FLEN_POS = INDEX_FOFS_POS + 8;
        final int INDEX_FTIM_POS = INDEX_FLEN_POS + 8;
        final int INDEX_FATR_POS = INDEX_FTIM_POS + 8;
        final int INDEX_SADR_POS = INDEX_FATR_POS + 4;
        final int INDEX_FNAM_POS = INDEX_SADR_POS + SNAME_SIZE;
        final int INDEX_KEY_POS  = INDEX_FNAM_POS + FNAME_SIZE;

        long result;
        // A missing file gives 0, which checkDataVersion treats as no list.
        final byte[] by = GameFileStore.readFile("file.lst");
        if (by == null)
        {
            result = 0;
        }
        else
        {
            GameFileStore.logMessage("init.checkDataVer", "st1");
            ByteBuffer buf = ByteBuffer.wrap(by);
            // The header starts with a little-endian 8-byte value, returned as the data version,
            // followed by a 2-byte entry count.
            buf.order(ByteOrder.LITTLE_ENDIAN);
            result = buf.getLong();
            GameFileStore.logTrace("nTime=" + result);

            short sh = buf.getShort();
            // Masking with 0xffff reads the count as unsigned, so 0xFFFF gives 65535 rather than
            // -1.
            int iLen = sh & 0xffff;
            GameFileStore.logMessage("init.checkDataVer", "by.len=" + by.length + ":iLen=" + iLen + ":all=" + (INDEX_ENT_LEN * iLen + INDEX_BASE_LEN));

            // The size must match exactly; for example 3 entries need 58 × 3 + 10 = 184 bytes. Any
            // other length returns 0 without adding entries.
            if (by.length == INDEX_ENT_LEN * iLen + INDEX_BASE_LEN)
            {
                GameFileStore.logTrace("nFileListTime=" + result);
                String _name;
                String prev_name;
                int pos;
                int base = INDEX_BASE_LEN;
                prev_name = "";
                int i;
                boolean needsSort = false;
                for (i = 0; i < iLen; i++) {
                    PackFileEntry info = new PackFileEntry();
                    // The name ends at the first zero byte or after 16 bytes, whichever comes
                    // first.
                    for (pos = base + INDEX_FNAM_POS; pos < base + INDEX_KEY_POS; pos++) {
                        if (by[pos] == 0) {
                            break;
                        }
                    }
                    _name = new String(by, base + INDEX_FNAM_POS, pos - base - INDEX_FNAM_POS);

                    info.fileName = _name;
                    info.signature = new String(by, base + INDEX_KEY_POS, KEY_SIZE);
                    info.shortName = new String(by, base + INDEX_SADR_POS, SNAME_SIZE);
                    // These absolute reads do not move the buffer position, which stays just after
                    // the header.
                    info.fileSize = buf.getLong(base + INDEX_FLEN_POS);
                    info.pageIndex = buf.getShort(base + INDEX_ADDR_POS);
                    info.timestamp = buf.getLong(base + INDEX_FTIM_POS);
                    info.flags = buf.getInt(base + INDEX_FATR_POS);

                    info.key = new byte[KEY_SIZE];
                    System.arraycopy(by, base + INDEX_FOFS_POS, info.key, 0, info.key.length);

                    GameFileStore.logAdvMessage(_name, "st2:" + info.flags);

                    list.add(info);
                    // The list is treated as sorted until a name is not strictly greater than the
                    // one before it. A repeated name also triggers sorting, so duplicates become
                    // adjacent and can be merged.
                    if (!needsSort && prev_name.compareTo(info.fileName) >= 0)
                    {
                        needsSort = true;
                    }
                    prev_name = _name;
                    base += INDEX_ENT_LEN;
                }

                if (needsSort)
                {
                    // sort by name and merge duplicate entries
                    Collections.sort(list, new FileEntryComparator());
                    // After sorting, each run of equal names collapses into its first entry, which
                    // is marked enabled; the rest of the run is removed. With no entries, needsSort
                    // stays false, so get(0) is never reached.
                    PackFileEntry pre = list.get(0);
                    for (i = 1; i < list.size(); i++)
                    {
                        PackFileEntry cur = list.get(i);
                        if (pre.fileName.equals(cur.fileName))
                        {
                            pre.enabled = true;
                            list.set(i - 1, pre);
                            while (true)
                            {
                                list.remove(i);
                                if (i >= list.size())
                                {
                                    break;
                                }
                                cur = list.get(i);
                                if (!pre.fileName.equals(cur.fileName))
                                {
                                    break;
                                }
                            }
                        }
                        pre = cur;
                    }
                }

                // The cache is replaced only for a well-formed file. Entries are appended to the
                // caller's list rather than replacing its contents.
                GameFileStore.fileEntries = list.toArray(new PackFileEntry[0]);
            }
            else
            {
                result = 0;
            }
        }
        return result;
    }

    public static int checkDiskId()
    {
        // Compares the saved id with data/disk.id under baseDir. It returns 0 on a match and -1
        // when a fresh id was written and main launched. It returns -3 when neither id exists,
        // several candidates exist and no path is chosen. It returns -2 after showing dialog 1000
        // or 101000 on a read error or mismatch.
        int result;
        String existSdid;

        if (GameFileStore.sdId == null)
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(appContext);
            GameFileStore.sdId = settings.getString("sdid", null);
        }

        try
        {
            byte[] buf = new byte[32];
            FileInputStream fis = new FileInputStream(
                    new File(GameFileStore.baseDir + "data/disk.id"));
            fis.read(buf);
            fis.close();
            existSdid = new String(buf);
        }
        catch (FileNotFoundException e)
        {
            // A missing file reads as "", meaning this storage has no id; other read errors show
            // dialog 1000 and return -2.
            GameFileStore.logException(e);
            existSdid = "";
        }
        catch (Exception e)
        {
            GameFileStore.logException(e);
            reshowDialog(1000);
            return -2;
        }

        if (GameFileStore.sdId != null && GameFileStore.sdId.equals(existSdid))
        {
            result = 0;
        }
        else
        {
            // First use on this storage. With several candidates and no chosen path, -3 leaves the
            // choice open; otherwise the update marker is created and a new id is written.
            if (existSdid.equals("") && GameFileStore.sdId == null)
            {
                if (getCurrentActivity() != null && GameFileStore.downloadPath == null && GameFileStore.storagePaths.length > 1)
                {
                    result = -3;
                }
                else
                {
                    try
                    {
                        // The current activity is cast to init to write the id; any exception here
                        // falls through to dialog 1000 and -2.
                        if (setUpdateMarker(true))
                        {
                            ((init)getCurrentActivity()).writeDiskId();
                            return -1;
                        }
                    }
                    catch (Exception e)
                    {
                        GameFileStore.logException(e);
                    }

                    reshowDialog(1000);
                    result = -2;
                }
            }
            else
            {
                // Reached when only one side has an id or the two ids differ; dialog 101000 offers
                // re-download or choosing another storage path.
                reshowDialog(101000);
                result = -2;
            }
        }
        return result;
    }
}
