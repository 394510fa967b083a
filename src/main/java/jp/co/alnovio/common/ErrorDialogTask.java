/*
 * Maps each negative status code to a message and picks the dismiss listener that sets the next
 * step. Code -20008 gets two buttons and RetryDismissListener. Second-pass network (-20004) and
 * download (-20002) errors clear inSecondPass and use DownloadErrorDismissListener. The rest get
 * one OK button and ProgressDismissListener, which forwards the code. Code -20006 shows dialog
 * 101009 instead of an alert when more than one storage path exists.
 */
package jp.co.alnovio.common;

import android.app.AlertDialog;

import java.lang.ref.WeakReference;

/**
 * Turns a download status code into UI. Non-negative and unknown codes go straight to
 * onDialogEvent; the other negative codes build an AlertDialog, store it in dialogRef, then call
 * showDialog(200000). The cached 200000 is removed first, so a second error shows its own dialog.
 */
final class ErrorDialogTask implements Runnable
{
    final DownloadService service;
    private final OHActivity activity;
    private final Integer code;
    
    ErrorDialogTask(DownloadService service, Integer code, OHActivity activity) {
        this.service = service;
        this.code = code;
        this.activity = activity;
    }

    public final void run() {
        // Integer unboxes here, so a null code would throw; zero and positive codes are progress
        // or step events for the activity.
        if (code>=0) {
            activity.onDialogEvent(code);
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Error");

        switch(code) {
        case -20009:
            dialog.setMessage("ダウンロード済みファイルのリストが読み込めません。\nOSが動作障害を起こしていますので、端末の電源を落とし、再起動を行なって下さい。");
            break;
        case -20008:
            dialog.setMessage("ダウンロード済みのファイル一覧の読み込みでエラーが発生しました。\n可能性として、メモリー不足やファイルロックが考えられますので、アプリを完全に終了させる必要があります。\n「設定：アプリケーションの管理」よりアプリを強制終了し、再起動してみて下さい。\n");
            dialog.setPositiveButton("管理画面を開く", new OpenManageAppsListener(this));
            dialog.setNegativeButton("ダウンロードを続ける",new ContinueDownloadListener(this));
            AlertDialog alert = dialog.create();
            // If create() returned null, this error would produce neither a dialog nor an event.
            if (alert!=null) {
                // The code is kept so that dismissal can either start a reload through forceReload
                // or forward -20008.
                alert.setOnDismissListener(new RetryDismissListener(this, activity, code));
                activity.dialogRef = new WeakReference(alert);
                activity.removeDialog(200000);
                activity.showDialog(200000);
            }
            return;
        case -20007:
            // SDカード向けのエラー処理
            dialog.setMessage("ファイルの読み出し照合で一定回数以上のエラーが発生しましたので、ダウンロードを中止しました。\n繰り返し発生する場合は、SDカードを交換してみて下さい。");
            break;
        case -20006:
            // ダウンロード先変更許可
            if (GameFileStore.storagePaths.length>1) {
                activity.showDialog(101009);
                return;
            }
            dialog.setMessage("SDカードの容量が不足しています。\nファイルを削除するか、SDカードを交換して下さい。");
            break;
        case -20005:
            dialog.setMessage("メモリーが不足しています。\nアプリを終了し、再起動してみて下さい。");
            break;

        case -20004:
            // ネットワーク接続エラー
            if(DownloadService.inSecondPass) {
                // The flag is cleared at once, so a later -20004 or -20002 takes the exit-message
                // path below.
                DownloadService.inSecondPass=false;
                
                dialog.setMessage("ネット接続エラー\n\nまだダウンロードされていないゲームデータがあります。\nダウンロードを完了させるには\n［設定⇒ファイル管理⇒更新チェック］を行なってください。");
                // OK has no listener of its own; the next step comes entirely from the dismiss
                // listener.
                dialog.setPositiveButton("OK",null);
                AlertDialog alertDis= dialog.create();
                if (alertDis!=null) {
                    alertDis.setOnDismissListener(new DownloadErrorDismissListener(this, activity));
                    activity.dialogRef = new WeakReference(alertDis);
                    activity.removeDialog(200000);
                    activity.showDialog(200000);
                }
                return;
            }
            dialog.setMessage("ネット接続エラー\n\nアプリを終了しますので\n再度アイコンをタップしてください。");
            break;
        case -20002:
            // ダウンロードエラー
            if(DownloadService.inSecondPass) {
                DownloadService.inSecondPass=false;

                dialog.setMessage("ダウンロードエラー\n\nまだダウンロードされていないゲームデータがあります。\nダウンロードを完了させるには\n［設定⇒ファイル管理⇒更新チェック］を行なってください。");
                dialog.setPositiveButton("OK",null);
                AlertDialog alertDl= dialog.create();
                if (alertDl!=null) {
                    alertDl.setOnDismissListener(new DownloadErrorDismissListener(this, activity));
                    activity.dialogRef = new WeakReference(alertDl);
                    activity.removeDialog(200000);
                    activity.showDialog(200000);
                }
                return;
            }
            dialog.setMessage("ダウンロードエラー\n\nアプリを終了しますので\n再度アイコンをタップしてください。");
            break;
        case -20003:
            dialog.setMessage("ファイル保存エラー\n\nアプリを終了しますので\n再度アイコンをタップしてください。");
            break;
        // Unknown codes are only forwarded, with no dialog.
        default:
            activity.onDialogEvent(code);
            return;
        }

        // 以下はOKボタンひとつ+ダイアログキャンセル時遷移
        dialog.setPositiveButton("OK", null);
        AlertDialog alert = dialog.create();
        if (alert!=null) {
            // Any way of closing this dialog forwards the negative code; download then drops
            // keep-screen-on and finishes.
            alert.setOnDismissListener(new ProgressDismissListener(this, activity, code));
            activity.dialogRef = new WeakReference(alert);
            activity.removeDialog(200000);
            activity.showDialog(200000);
        }
    }
}
