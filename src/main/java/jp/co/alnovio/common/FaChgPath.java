/*
 * Activity that lists GameFileStore.storagePaths. Choosing the entry that matches baseDir starts a
 * DataCheckTask; choosing any other entry asks for confirmation (dialog 200000 plus the row) and
 * then starts a DataMoveTask. Both tasks report through the public counters and progress dialog
 * 102000. Result dialogs 102001–102107 build their text from those counters and set
 * restartOnConfirm for DialogChoiceListener.
 */
package jp.co.alnovio.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.alnovio.isw.AdvRun;
import jp.co.alnovio.isw.main;

/**
 * データ格納先の変更・確認: 現在の格納先を選ぶと全ファイルの読み出し確認、別の格納先を選ぶとデータを移動する
 */
public class FaChgPath extends OHActivity implements AdapterView.OnItemClickListener
{
	public ProgressDialog progressDialog;
	public int fileCount, totalCount, errorCount, cleanedCount, saveCount, copyFailCount;
	/** 移動タスクが確認ダイアログの回答を待つ間 true */
	public volatile boolean awaitingConfirm = false;
	/**
	 * Held weakly so this field does not keep a finished move task alive; it can read null once
	 * the task is collected.
	 */
	public WeakReference moveTaskRef;
	/** 結果ダイアログのボタンで更新チェックへ進むか */
	public boolean restartOnConfirm = false;
	/**
	 * Chooses the progress message when dialog 102000 is built, so it must be set before that
	 * dialog is shown again after removeDialog.
	 */
	private boolean checking;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		showPaths();
	}

	/** 格納先の一覧を表示 */
	private void showPaths(){
		String items[]=new String[GameFileStore.storagePaths.length];
		for(int i=0;i<items.length;i++){
			items[i]=GameFileStore.storagePaths[i]+(isCurrent(i)?"　（現在の格納先）":"");
		}
		ListView lst=new ListView(appContext);
		lst.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_list_item_1, items));
		lst.setOnItemClickListener(this);
		TextView mes=new TextView(appContext);
		mes.setText("現在の格納先を選択すると、全ファイルの読み出し確認を行ないます。\n"+
				"別の格納先を選択すると、データをそこへ移動します。");
		LinearLayout lay=new LinearLayout(appContext);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.addView(mes);
		lay.addView(lst);
		setContentView(lay);
	}

	private boolean isCurrent(int i){
		// A path is current only when the path, with the fixed app folder and trailing slash
		// appended, equals baseDir exactly.
		return (GameFileStore.storagePaths[i]+"/jp.co.alnovio.isw/").equals(GameFileStore.baseDir);
	}

	public void onItemClick(AdapterView parent, View view, int position, long id){
		if(!isCurrent(position)){
			showDialog(200000+position);
			return;
		}
		// 読み出し確認
		checking=true;
		// Removing the cached dialog forces a rebuild with the right message. progressDialog is
		// read right after execute, which relies on onPreExecute, run synchronously inside
		// execute, having created it.
		removeDialog(102000);
		DataCheckTask task=new DataCheckTask(this);
		task.execute();
		progressDialog.setOnCancelListener(task);
	}

	/** 移動先を externalRoot に設定して移動タスクを開始 */
	void startMove(String root){
		GameFileStore.externalRoot=root;
		totalCount=GameFileStore.fileEntries.length;
		errorCount=copyFailCount=0;
		checking=false;
		removeDialog(102000);
		DataMoveTask task=new DataMoveTask(this);
		moveTaskRef=new WeakReference(task);
		task.execute();
		// A dismiss listener rather than a cancel one, so closing the progress dialog by any means
		// reaches MoveCancelListener.
		progressDialog.setOnDismissListener(new MoveCancelListener(this));
	}

	/** エラーのあったファイルを更新チェックで取得し直す */
	void restartSaveCheck(){
		AdvRun.mode=0;
		Intent gintent=new Intent(getApplicationContext(), main.class);
		gintent.putExtra("mode", 1);
		startActivity(gintent);
		finish();
	}

	/** 結果ダイアログを片付け、格納先の一覧を作り直す */
	void showCleanupDialog(){
		// Removing every result id makes the next showing rebuild its message from the current
		// counters; 102000 and the path dialogs are outside this range.
		for(int id=102001;id<=102107;id++){
			removeDialog(id);
		}
		showPaths();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		String message=null;
		switch(id){
		case 102000:
			progressDialog=new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(checking?"ファイルの読み出し確認 ...":"データの転送 ...");
			return progressDialog;
		case 102001:
			restartOnConfirm=errorCount>0;
			message="全ファイルの読み出し確認が終了しました。\n"+
					"ファイル数："+fileCount+"\n読み出しエラー："+errorCount+"\n削除した不要ファイル："+cleanedCount+
					(restartOnConfirm?"\n\n更新チェックを行ない、読み出せなかったファイルを取得し直します。":"");
			break;
		case 102002:
			restartOnConfirm=false;
			message="処理を中断しました。";
			break;
		case 102102:
		case 102107:
			restartOnConfirm=errorCount>0;
			message="データの移動が終了しました。"+(id==102107?"\n移動元のフォルダは削除できませんでした。":"")+
					(restartOnConfirm?"\n\n更新チェックを行ない、移動できなかったファイルを取得し直します。":"");
			break;
		case 102103:
			return new AlertDialog.Builder(this).setCancelable(false)
					.setMessage("コピーできなかったファイルがあります。\nデータファイル："+errorCount+"\nセーブデータ："+copyFailCount+"\n移動を続けますか？")
					.setPositiveButton("続ける", new ChangePathContinueListener(this))
					.setNegativeButton("中止", new ChangePathStopListener(this)).create();
		case 102104:
		case 102105:
			restartOnConfirm=id==102105;
			message="データの移動に失敗しました。"+(restartOnConfirm?"\nファイル一覧を元に戻せなかったため、更新チェックを行ないます。":"");
			break;
		case 102106:
			return new ChangePathDialog(this, "移動元にファイルが残っています。\n削除しますか？", "削除", "残す").createDialog(this);
		default:
			// Ids below 200000 that are not handled here go to OHActivity; ids from 200000 up map
			// to storagePaths rows, so 200002 is row 2.
			if(id<200000){
				return super.onCreateDialog(id);
			}
			final String root=GameFileStore.storagePaths[id-200000];
			return new AdminAction(root+"\nにデータを移動します。\nよろしいですか？", "OK", "取消"){
				@Override
				public void onPositive(){
					startMove(root);
				}
			}.createDialog(this);
		}
		// Not cancelable, so the back key cannot skip the OK button's listener.
		return new AlertDialog.Builder(this).setCancelable(false).setMessage(message)
				.setPositiveButton("OK", new DialogChoiceListener(this)).create();
	}
}
