/*
 * Runs a file-management menu screen with four entries: update check, storage path change, backup
 * to a server and restore from it. Selecting an entry opens a dialog built in onCreateDialog, and
 * the backup and restore entries depend on the purchased flag computed in onCreate. For upload,
 * startBackupUpload fills static tables of file names, file bytes and timestamps from
 * GameFileStore and then starts UploadTask, so those statics are shared state the task reads.
 * fetchFromServer performs the HTTP exchange, and mergeUnlockData and writeSaveData apply
 * downloaded data to local storage.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.alnovio.isw.OHListActivity;
import jp.co.alnovio.isw.SaveSlot;
import jp.co.alnovio.isw.VoiceItem;

public class FileAdmin extends OHListActivity {
    private final String backgroundImage;
    /**
     * Set in onCreate when any value in serverPorts is unlocked; entries 2 and 3 show a
     * purchase-only notice while it is false.
     */
    private boolean purchased;
    static SharedPreferences prefs;
    /**
     * Maps position to backup file name: 0 is always system.dat, and saves follow from 1 in
     * listSaveFiles order.
     */
    static SparseArray backupNames = null; // SparseArray<String>
    /**
     * Each cache holds a single map keyed by the same names as backupNames; null means not built,
     * and the build methods fill a cache only while it is null.
     */
    static ArrayList backupDataCache = null; // ArrayList<HashMap<String, byte[]>>
    static ArrayList backupTimeCache = null; // ArrayList<HashMap<String, Long>>
    /**
     * Sum of dressGroupCount, computed in onCreate; it sets the length of the merged system
     * payload in mergeUnlockData.
     */
    static int totalBackupSize = 0;
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("保存日：yyyy年MM月dd日");
    private final int[] serverPorts = new int[] { 10900, 10200, 10300, 10400, 10500 };
    private final static String[] menuLabels = {"　更新チェック", "　データ格納先の変更・確認", "　サーバーへのバックアップ保存", "　サーバーからのバックアップ読込み"};
    /**
     * Seconds since the epoch of the last backup send, read from the "send" preference; zero means
     * none and hides the date on entry 2.
     */
    static long lastSendTime = 0;

    public FileAdmin() {
        backgroundImage = "stmbg011.jpg";
        purchased = false;
    }

    /**
     * URL-safe alphabet without line breaks, matching the flags decodeBase64 uses.
     */
    static String encodeBase64(byte[] data) {
        return new String(Base64.encode(data, Base64.URL_SAFE | Base64.NO_WRAP));
    }

    /**
     * The caches are nulled before rebuilding because the build methods return early when a cache
     * already exists, so each upload reflects the current files.
     */
    static void startBackupUpload(FileAdmin admin) {
        backupNames = null;
        backupNames = new SparseArray();
        backupNames.put(0, "system.dat");
        SaveSlot[] slots = GameFileStore.listSaveFiles();
        for (int i = 0; i < slots.length; i++) {
            // The key is "isw", a zero-padded three-digit slot and ".SAV", so slot 7 gives
            // isw007.SAV; an "F" suffix marks a slot whose sdcard flag is true.
            String key = String.format("isw%03d.SAV", slots[i].slot);
            if (slots[i].sdcard) {
                key = key + "F";
            }
            backupNames.put(i + 1, key);
        }
        backupDataCache = null;
        buildDataCache();
        backupTimeCache = null;
        buildTimeCache();
        new UploadTask(admin).execute(new String[] { "svup" });
    }

    /**
     * Returns null when loading throws, so cache maps can hold null values.
     */
    private static byte[] readSlot(int id, boolean selected) {
        byte[] data = null;
        try {
            data = GameFileStore.loadSaveBytes(selected, id);
        } catch (Exception e) {
            // Ignore
        }
        return data;
    }

    static void startSave(FileAdmin admin) {
        new SaveTask(admin).execute(new String[] { "save" });
    }

    /**
     * Parses the slot from characters 3 to 5 of the name, so "isw012.SAV" gives 12, and a trailing
     * F selects the same storage flag used when naming. time is in seconds and is turned into
     * milliseconds. A parse or store error, or a false from the store, yields false.
     */
    static boolean writeSaveData(String name, long time, byte[] data) {
        try {
            int idx = Integer.parseInt(name.substring(3, 6));
            if (!GameFileStore.saveSlotWithTime(name.endsWith("F"), idx, data, time * 1000)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * With post, path is sent as the request body and up to 16 attempts are made; otherwise it is
     * appended to the URL and only one GET is made. Returns null if the URL is malformed or every
     * attempt fails.
     */
    static byte[] fetchFromServer(String path, boolean post) {
        URL ssl;
        try {
            if (post) {
                ssl = new URL(DownloadService.serverUrl("https://backup.gamestudio.example/getdata.php?"));
            } else {
                ssl = new URL(DownloadService.serverUrl("https://backup.gamestudio.example/getdata.php?" + path));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        int attempts = post ? 16 : 1;
        int i = 0;
        while (i < attempts) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) ssl.openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                if (post) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                } else {
                    conn.setRequestMethod("GET");
                    conn.setDoOutput(false);
                }
                conn.setDoInput(true);
                if (post) {
                    PrintStream ps = new PrintStream(conn.getOutputStream());
                    ps.print(path);
                    ps.close();
                }
                int code = conn.getResponseCode();
                int length = conn.getContentLength();
                // Only a 200 with a positive Content-Length is read; a reply with length -1 or 0
                // counts as a failed attempt and the loop tries again.
                if (code == HttpURLConnection.HTTP_OK && length > 0) {
                    byte[] result = new byte[length];
                    InputStream input = conn.getInputStream();
                    DataInputStream dis = new DataInputStream(input);
                    int total = 0;
                    // A single read may return fewer bytes than asked, so it loops until the
                    // declared length is filled.
                    while (total < length) {
                        total += dis.read(result, total, length - total);
                    }
                    dis.close();
                    conn.disconnect();
                    return result;
                } else {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (conn != null) {
                    conn.disconnect();
                }
            }
            i++;
        }
        return null;
    }

    static byte[] decodeBase64(byte[] data) {
        return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    // data: count byte, count little-endian ids, then one flag byte per entry
    static boolean mergeUnlockData(byte[] data) {
        if (data == null) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Example: data starting 02 05 00 0A 00 holds ids 5 and 10, and the flag bytes begin at
        // offset 2*2+1 = 5.
        int count = buffer.get() & 0xff;
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = buffer.getShort() & 0xffff;
        }
        GameFileStore.unlockIds(ids);
        // Equals the buffer position after the id loop, 1 + 2 * count.
        int offset = (data[0] & 0xff) * 2 + 1;
        byte[] received = new byte[data.length - offset];
        System.arraycopy(data, offset, received, 0, data.length - offset);
        byte[] current = GameFileStore.readSystemPayload();
        // A position becomes 1 when either the local or the received payload has 1 there,
        // otherwise 0; bytes beyond totalBackupSize are dropped. Local 1,0,0 and received 0,0,1
        // give 1,0,1.
        byte[] merged = new byte[totalBackupSize];
        for (int i = 0; i < totalBackupSize; i++) {
            if (current != null && current.length > i && current[i] == 1) {
                merged[i] = current[i];
            }
            if (received.length > i && received[i] == 1) {
                merged[i] = received[i];
            }
        }
        // Writes the id list as read after unlockIds, together with the merged flags.
        GameFileStore.writeSystemData(GameFileStore.readUnlockIds(), merged);
        return true;
    }

    static void buildDataCache() {
        // startBackupUpload clears the field first so this returns early only for an existing
        // build.
        if (backupDataCache != null) return;

        HashMap map = new HashMap();
        byte[] data = GameFileStore.readFile("system.dat");
        map.put("system.dat", data);

        SaveSlot[] slots = GameFileStore.listSaveFiles();
        int i = 0;
        while (i < slots.length) {
            String key = String.format("isw%03d.SAV", slots[i].slot);
            if (slots[i].sdcard) {
                key = key + "F";
            }
            map.put(key, readSlot(slots[i].slot, slots[i].sdcard));
            i++;
        }
        backupDataCache = new ArrayList();
        backupDataCache.add(map);
    }

    static void buildTimeCache() {
        if (backupTimeCache != null) return;

        HashMap map = new HashMap();
        // system.dat is stamped with the current time while saves keep their own timestamps; all
        // values are in seconds.
        map.put("system.dat", System.currentTimeMillis() / 1000);

        SaveSlot[] slots = GameFileStore.listSaveFiles();
        int i = 0;
        while (i < slots.length) {
            String key = String.format("isw%03d.SAV", slots[i].slot);
            if (slots[i].sdcard) {
                key = key + "F";
            }
            map.put(key, slots[i].timestamp / 1000);
            i++;
        }
        backupTimeCache = new ArrayList();
        backupTimeCache.add(map);
    }

    @Override
    public final String getItemText(int pos, int what, VoiceItem item) {
        switch (what) {
        // For 0x4010 the text is the menu label at pos; for 0x4040 only entry 2 has text, the last
        // send date, and only once a send has been recorded.
        case 0x4010: return menuLabels[pos];
        case 0x4040:
            if (pos == 2 && lastSendTime != 0) {
                // lastSendTime is in seconds, so it is scaled to milliseconds for the formatter.
                return dateFmt.format(Long.valueOf(lastSendTime * 1000));
            }
            return null;
        default: return null;
        }
    }

    @Override
    public final void onItemSelected(int page, int what, VoiceItem item) {
        // Entry 0 asks to confirm the update check, 1 opens the path change screen, and 2 and 3
        // show the backup or restore confirmation.
        switch (what) {
        case 0: {
            showDialog(101008);
            break;
        }
        case 1: {
            startActivity(new Intent(getApplicationContext(), FaChgPath.class));
            break;
        }
        case 2: {
            if (!purchased) {
                showDialog(170101);
            } else {
                showDialog(170001);
            }
            break;
        }
        case 3: {
            if (!purchased) {
                showDialog(170101);
            } else {
                showDialog(170005);
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public final byte[] loadImage(VoiceItem item) {
        // No entry has an image.
        return null;
    }

    @Override
    protected final void populateItems(int pos, List items) {
        // The item count is taken from tipsGroup[0], so that array must not be longer than
        // menuLabels.
        int count = GameFileStore.tipsGroup[0].length;
        for (int i = 0; i < count; i++) {
            VoiceItem item = new VoiceItem();
            item.image = null;
            item.title = menuLabels[i];
            item.unlockState = 2;
            item.index = i;
            item.sequence = lastSendTime;
            items.add(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Message dialogs set msg and share one OK-only dialog below; confirmations return their
        // own action dialogs at once; unknown ids go to the superclass.
        String msg = null;
        switch (id) {
        case 100:
            msg = "サーバーに接続できませんでした。";
            break;
        case 101008:
            return new ReturnToMainAction(this, "サーバに接続し、ゲームデータが更新されていないかチェックします。\n更新されていた場合、ゲームデータをダウンロードし終えるまでゲームを行なう事は出来なくなります。\nチェックを行ないますか？", "接続", "取消").createDialog(this, false);
        case 170001:
            return new RetryAction(this, "セーブデータをサーバへ転送します。\nよろしいですか？\n※データの保存期間は30日となります。", "接続", "取消").createDialog(this, false);
        case 170002:
            msg = "セーブデータの送信準備しています。\n画面を消さずにお待ち下さい。";
            break;
        case 170003:
            msg = "セーブデータを送信しています。\n画面を消さずにお待ち下さい。";
            break;
        case 170004:
            msg = "サーバへのバックアップ保存に失敗しました。";
            break;
        case 170005:
            return new ResumeAction(this, "サーバからセーブデータを読み込みます。\n上書きされますがよろしいですか？", "接続", "取消").createDialog(this, false);
        case 170006:
            msg = "セーブデータの受信準備しています。\n画面を消さずにお待ち下さい。";
            break;
        case 170007:
            msg = "ゲームデータの更新を確認しています。\n画面を消さずにお待ち下さい。";
            break;
        case 170008:
            msg = "ゲームデータをダウンロードしています。\n画面を消さずにお待ち下さい。";
            break;
        case 170009:
            msg = "セーブデータを受信しています。\n画面を消さずにお待ち下さい。";
            break;
        case 170010:
            msg = "サーバからのバックアップ読込みに失敗しました。";
            break;
        case 170011:
            msg = "バックアップの保存期間の30日を過ぎたので読み込みできません。";
            break;
        case 170012:
            msg = "保存できました。";
            break;
        case 170013:
            msg = "取り消しました。";
            break;
        case 170014:
            msg = "データが見つかりません。";
            break;
        case 170015:
            msg = "ユーザ情報が取得できませんでした。";
            break;
        case 170016:
            msg = "原因不明のエラーが出ました。";
            break;
        case 170101:
            msg = "シナリオ購入者専用の機能となります。";
            break;
        default:
            msg = null;
            break;
        }
        if (msg != null) {
            return new BaseFileAdminAction(this).createDialog(this, msg, "OK", null, false);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        lastSendTime = prefs.getLong("send", 0);
        // Reset before summing because the field is static and outlives instances.
        totalBackupSize = 0;
        int i = 0;
        while (i < GameFileStore.dressGroupCount.length) {
            totalBackupSize += GameFileStore.dressGroupCount[i];
            i++;
        }
        i = 0;
        // Stops at the first value for which isUnlocked returns zero or more.
        while (!purchased && i < serverPorts.length) {
            purchased = GameFileStore.isUnlocked(serverPorts[i]) >= 0;
            i++;
        }
        setBackgroundImage(backgroundImage);
        setTitle("ファイル管理");
        GameFileStore.initPlaceholders(menuLabels);
        setupMenu(null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen finishes whenever it is paused, so a later visit makes a new instance and
        // onCreate recomputes the send time, sizes and purchase flag.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
