/*
 * Shows download progress as a single full-screen text view and turns step codes from
 * onDialogEvent into status text, dialogs or navigation. Codes 1 to 10000 are progress, 10001
 * switches the label to the file read check, 10002 goes to the main menu, 30001 reports a network
 * failure, and negative codes finish the activity. onCreateDialog builds the dialogs for ids
 * 101007 to 101013, and onResume keeps the screen on while the transfer runs.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.alnovio.isw.AdvRun;
import jp.co.alnovio.isw.main;

// ボイスデータのダウンロード状況を表示するアクティビティです
// エラー発生時は、通常のAlertDialogでダイアログを表示します

public class download extends OHActivity {
    TextView statusView;

    int animFrame = 0 ; // ステータス表示アニメーション用
    private boolean readingFiles = false; // ファイル読み出し確認中かどうか

    @Override
    public final void onDialogEvent(int what) {
        GameFileStore.logMessage("download", "steps=" + what);
        // A 0 resets the label to download mode and is then treated as step 1, which shows as
        // 0.00%.
        if (what==0){
            readingFiles = false;
            what++;
        }
        if(what < 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            finish();   // エラー終了
        } else if (what >= 0 && what <=10000) { ///ダウンロード中ステータス更新
            // ステータスバー表示を更新します
            int row = what-1;
            // row counts hundredths of a percent: a what of 1234 gives a row of 1233 and the text
            // 12.33%.
            String status = String.format((readingFiles?"ファイル読み出し確認":"ボイスデータＤＬ")+"中　%d.%02d％",row/100,row%100);

            statusView.setText(status);
            // The &3 keeps animFrame cycling through 0 to 3, so 3 wraps to 0.
            animFrame = (animFrame+1)&3;
        } /////////////////////////////////////// 読み出し中ステータス
        else if (what == 10001) readingFiles = true;
        else if (what == 10002) { ////////////////////// DL完了自動遷移
            // Before leaving, the update marker is cleared and AdvRun.mode is reset to 0.
            init.setUpdateMarker(false);
            AdvRun.mode=0;

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // メインメニュー分岐処理
            Intent intent = new Intent(getApplicationContext(), main.class);
            // With the opmovie preference on, main starts in mode 6 and the current activity is
            // cleared; otherwise it starts in mode 2. Both branches use CLEAR_TOP, and this
            // activity then finishes.
            if ( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("opmovie", false) ){
                intent.putExtra("mode", 6);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);  // インテント作成で起動
                setCurrentActivity(null);
            } else {
                intent.putExtra("mode", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);  // インテント作成で起動
            }
            finish();
        } else if (what == 30001) {
            // A second-pass network failure gets dialog 101013, which points to the update check;
            // otherwise dialog 1 is shown, and that id is handled by the base class.
            if(DownloadService.inSecondPass){
                showDialog(101013);
            }
            else{
                showDialog(1);
            }
        }
    }

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs.
        finishOnError = true;
        super.onCreate(savedInstanceState);

        // このアクティビティに表示コンポーネントはここだけ。

        statusView = new TextView(getApplicationContext());
        statusView.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
        statusView.setTextSize(30f);
        statusView.setTextColor(Color.WHITE);
        statusView.setBackgroundColor(Color.BLACK);
        statusView.setText("データチェック中...");
        
        setContentView(statusView);
}

    protected Dialog onCreateDialog(int key) {
        logWithCaller("" + key);
        // Ids 101007 and 101009 pass true to createDialog; the other ids built here pass false.
        switch (key) {
        case 101007:
            return new GooglePlayErrorDialog(this, 
                    "GooglePlayへの接続が拒否されました。\nご利用のアプリのバージョンが最新で無い可能性があります。\nGooglePlayより最新版のアプリに更新を行なって下さい。", 
                    "GooglePlayに接続", "終了").createDialog(this, true);
        case 101009: 
            return new StorageFullDialog(this, 
                    "SDの容量が不足しています。\nファイルを削除するか、ダウンロード先を変更してください。", 
                    "ダウンロード先を変更", "アプリを終了").createDialog(this, true);
        case 101010:
            return new NetworkRetryDialog(this, 
                    "ネット接続が不安定な為、リトライを行なっています。\nリトライは継続して２０分程行ない、解消されなければエラー終了します。\n中断ボタン押下後、エラー終了するまでに最大３０秒かかります。", 
                    "中断").createDialog(this, false);
        case 101011:
            // 101011 is message-only, with no buttons.
            return new AdminAction(
                    "リトライを中断しています。\n少々お待ちください。", null, null).createDialog(this, false);
        case 101012:
            return new DownloadResetDialog(this, 
                    "ダウンロード済みのファイル一覧を破棄し、最初からダウンロードし直します。", 
                    "ダウンロードする", "破棄せずアプリを終了").createDialog(this, false);
        case 101013:
            return new NetworkErrorDialog(this, 
                    "ネット接続できません。\nインターネット接続状況を確認してください。\n\nまだダウンロードされていないゲームデータがあります。\nダウンロードを完了させるには\n［設定⇒ファイル管理⇒更新チェック］を行なってください。", 
                    "OK").createDialog(this, false);
        default:
        }
        // Any other id, including 1 and 200000, goes to the base class.
        return super.onCreateDialog(key);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPause()
     */
    public void onPause() {
        // Leaving the screen always ends this activity unless it is already finishing.
        if ( !isFinishing() ) {
            finish();
        }
        
        setCurrentActivity(null);
        super.onPause();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // A negative disk check returns early, which skips keep-screen-on, the timestamp write and
        // AppLifecycle.resume.
        if (init.checkDiskId() < 0) return;

        // スリープさせずに送受信中にする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences data =
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastLaunched = data.getLong("billingdate", 0);
        long thisTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = data.edit();
        // Each resume overwrites billingdate with the current time; commit writes it
        // synchronously.
        editor.putLong("billingdate", thisTime);
        editor.commit();

        AppLifecycle.resume();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
