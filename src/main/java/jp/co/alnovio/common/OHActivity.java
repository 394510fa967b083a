/*
 * Base activity that keeps a process-wide weak pointer to the activity now in front, builds the
 * app's numbered error dialogs and logs through Logger. onCreate and onResume register each
 * instance through setCurrentActivity, so static helpers such as reshowDialog and clearDialog act
 * on whichever activity came forward last. Instances of the four listed entry types also become
 * rootActivityRef. onCreateDialog maps a dialog id to a message and buttons, and createAlertDialog
 * can finish the activity once the dialog closes. onDestroy clears drawables from the content view
 * tree.
 */
package jp.co.alnovio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.alnovio.isw.AdvRun;
import jp.co.alnovio.isw.R;
import jp.co.alnovio.isw.TitleActivity;

public class OHActivity extends Activity {
	public static String appName;
	private final String msgPlayConnectFailed = "Google Playへ接続できませんでした。\n" + "インターネット接続状況を確認してください。";
	private final String msgNetworkFailed = "ネット接続できません。\n" + "インターネット接続状況を確認してください。\n\n" + "アプリを終了しますので\n" + "再度アイコンをタップしてください。";
	private final String msgNoGoogleAccount = "googleアカウントが設定されていません。";
	private final String msgTerminalNotSupported = "お客様の端末はアプリ内課金に対応しておりません。\n" + "Google Playアプリを更新してください。";
	private final String msgSaveFailed = "システムデータの保存が出来ませんでした。\n" +
			"本体のメモリが不足していないかご確認をお願いします。\n" +
			"メモリの確保の後、設定⇒ファイル管理より、更新チェックを行なってください。";
	private final String msgSdCardMissing = "ＳＤカードが挿入されていません。\n" +
			"このアプリにはＳＤカードが必要です。";
	private final String msgPlayConnectLocked = "GooglePlayに接続できませんでした。\n" + 
			"ネットワークの接続状況を確認して下さい。\n\n" + 
			"また、しばらく待っても接続できない場合は\n" + 
			"アプリに対するお客様のアカウントがロックされている可能性があります。\n" + 
			"ロック解除には場合によっては２日～３週間程掛かる事があります。\n" + 
			"※GooglePlay側での自動処理によるもので、弊社では解除は行なえません。";
	private final String msgPlayConnectRestart = "GooglePlayアプリに接続できませんでした。\n端末を再起動して下さい。\n";

	/**
	 * Weak, so a stored activity can still be garbage-collected after it ends; get() then yields
	 * null and the static helpers do nothing.
	 */
	private static WeakReference currentActivity;
	public static WeakReference rootActivityRef;
	public static Context appContext;
	public static boolean debuggable=false;
	public WeakReference dialogRef;

	public static void updateDebugFlag(ApplicationInfo info){
		// True only when the FLAG_DEBUGGABLE bit is set in the application flags; it gates logcat
		// output in logMessage.
		debuggable = ((info.flags & info.FLAG_DEBUGGABLE)==info.FLAG_DEBUGGABLE);
	}
	private View contentView;

	private final String fileLoadErrorFormat = 
			"ファイル %s が読み込めません。\n" +
			"設定画面より「ファイル管理⇒更新チェック」を行なって下さい。\n" +
			"このエラーが頻発する場合は、「ファイル管理⇒データ格納先の変更・確認」により全ファイルの読み出し確認を行なってみて下さい。" +
			"端末を再起動して下さい。\n";

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Falls back to the first child of the platform content frame, covering layouts set
		// through setContentView overloads that this class does not override.
		if(contentView==null){
			contentView = ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
		}
		if(contentView!=null) {
			recycleViews(contentView);
			contentView = null;
		}
	}

	/**
	 * Walks the tree depth-first, clearing the image of image views and the background of every
	 * view, so the whole hierarchy drops its drawables.
	 */
	private static void recycleViews(View view) {

		if (view instanceof ImageButton) {
			((ImageButton)view).setImageDrawable(null);
		}
		else if (view instanceof ImageView) {
			((ImageView)view).setImageDrawable(null);
		}

		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)view;
			final int max = g.getChildCount();
			for (int i = 0; i < max; i++) {
				recycleViews(g.getChildAt(i));
			}
		}
	}



	public static void logWithCaller(String msg){
		// Frame 3 is the method that called this one.
		StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
		String cls=stack.getClassName();
		// Keeps only the simple class name, so "jp.co.alnovio.isw.AdvRun" becomes "AdvRun"; a name
		// with no dot is used unchanged.
		int pos = cls.lastIndexOf(".");
		if(pos>=0){
			cls=cls.substring(pos+1);
		}
		String method=stack.getMethodName();
		logMessage(cls,method + ":" + msg);
	}

	/**
	 * Every message goes to Logger, but it reaches logcat only when debuggable is set.
	 */
	public static void logMessage(String tag,String msg){
		if(debuggable){
			Log.d(tag,msg);
		}
		Logger.writeLine(tag +"\t"+msg);
	}
	protected static void setCurrentActivity(OHActivity act){
		logWithCaller("act="+act);
		// A new WeakReference is made only when the activity changes, so repeated onResume calls
		// on the same instance keep the existing reference, which rootActivityRef may share.
		if(currentActivity==null || currentActivity.get()!=act){
			currentActivity=new WeakReference(act);
		logWithCaller("mActivity="+act);
		if(act!=null){
				if(
				(act instanceof init) ||
				(act instanceof download) ||
				(act instanceof TitleActivity) ||
				(act instanceof AdvRun) ){
					rootActivityRef=currentActivity;
				}
			}
		}
	}
	public static void reshowDialog(int id){
		Activity a=getCurrentActivity();
		if(a!=null){
			// Removing first makes onCreateDialog run again, so the dialog is rebuilt rather than
			// reusing the cached instance.
			a.removeDialog(id);
			a.showDialog(id);
		}
	}
	public static void logCurrentMethod(){
		// Uses the same frame indexing as logWithCaller, so the logged method is the one that
		// called logCurrentMethod.
		StackTraceElement stack = Thread.currentThread().getStackTrace()[3];
		String cls=stack.getClassName();
		int pos = cls.lastIndexOf(".");
		if(pos>=0){
			cls=cls.substring(pos+1);
		}
		String method=stack.getMethodName();
		logMessage(cls,method);
	}
	protected static OHActivity getCurrentActivity() {
		OHActivity act=null;
		if(currentActivity!=null){
			act=(OHActivity)currentActivity.get();
		}
		return act;
	}
	public static void clearDialog(){
		Activity a=getCurrentActivity();
		if(a!=null){
			a.removeDialog(101010);
		}
	}
	public void onDialogEvent(int id){
	}
	
	protected boolean finishOnError=false;
	/**
	 * Counts dialogs built with finishOnError; while it is positive, a failed dialog build does
	 * not finish the activity at once.
	 */
	protected int dialogDepth=0;
	
	protected final Dialog createAlertDialog(String message,
			String positiveCaption, DialogInterface.OnClickListener positiveOnClick,
			String negativeCaption, DialogInterface.OnClickListener negativeOnClick,
			boolean finishOnError,
			DialogInterface.OnDismissListener onDismissListener)
	{
		// ダイアログを作成する.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(positiveCaption, positiveOnClick);
		
		if (negativeCaption != null) {
			dialogBuilder.setNegativeButton(negativeCaption, negativeOnClick);
		}
		Dialog dialog = dialogBuilder.create();
		
		if (dialog == null) {
			// With no dialog to wait on, finishing happens immediately, but only if no finishing
			// dialog is pending and this instance is still the current activity.
			if (finishOnError && dialogDepth <= 0 && getCurrentActivity() == this) {
				finish();
			}
		}
		else {
			if (finishOnError) {
				dialogDepth++;
			}
			// An explicit dismiss listener takes precedence, so finishOnError then only raises
			// dialogDepth and does not finish on dismissal.
			if(onDismissListener!=null){
				dialog.setOnDismissListener(onDismissListener);
			}
			else if(finishOnError){
				dialog.setOnDismissListener(new FinishOnDismissListener(this));
			}
		}
		
		return dialog;
	}
	
	public String pendingMessage=null;
	/**
	 * Queue of file names; each showDialog(101) takes the first entry, so repeated calls report
	 * one file at a time, and an empty queue yields no dialog.
	 */
	public ArrayList failedFiles=new ArrayList();
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog=null;
		boolean finishOnError=this.finishOnError;
		String message=null;
		
		// Id 200000 returns a dialog prepared elsewhere through dialogRef, which must be set
		// first; other ids of 100000 and above yield null.
		if(id==200000){
			dialog=(Dialog)dialogRef.get();
		}
		else if(id<100000){
			switch(id){
			case 7:
				message = "画像が読み込めません。\n" +
			         "設定画面⇒ファイル管理より「更新チェック」を行なって下さい。";
				dialog = new AdminAction(
						message,"OK",null).createDialog(this,false);
				break;
			case 101:
				if(!failedFiles.isEmpty())
				{
					logWithCaller( "" + failedFiles.size());
					Object s = failedFiles.remove(0);
					dialog = new BaseFileAdminAction(this).createDialog(this, 
							String.format(fileLoadErrorFormat,s),"OK",null,false);
				}
				break;
			case 90000:
				dialog = new BaseFileAdminAction(this).createDialog(this,pendingMessage,"OK",null,false);
				break;
			default:
				switch(id){
				case 100:message = msgPlayConnectFailed; break;
				case 1:message = msgNetworkFailed; break;
				case 2:message = msgNoGoogleAccount; break;
				case 3:message = msgTerminalNotSupported; break;
				case 4:message = msgSaveFailed; break;
				case 5:message = msgPlayConnectLocked; break;
				case 1000:message=msgSdCardMissing;break;
				}
				// Ids not matched above leave message null but still get an OK-only alert that
				// follows the finishOnError field.
				dialog=createAlertDialog(message,"OK",null,null,null,finishOnError,null);
			}
		}
		
		return dialog;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request code 10000 go to ActivityResultHandler before the default handling.
		if(requestCode==10000){
			ActivityResultHandler.handleActivityResult(resultCode,data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setCurrentActivity(this);
		appName=getResources().getString(R.string.app_name);
	}

	@Override
	public void onResume(){
		super.onResume();
		setCurrentActivity(this);
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	logMessage("OHActivity","st0:activity="+this);
	}

	@Override
	public void setContentView(View content){
		contentView=content;
		super.setContentView(content);
	}
}
