/*
 * Lists each storage path with its free space so the user can pick where game data is downloaded.
 * The displayed text is built on a copy of the paths, and taps go to PathSelectListener. A
 * confirmation dialog whose id is 200000 plus a path's index names that path and passes it to
 * SaveConfirmDialog.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.os.Bundle;
import android.os.StatFs;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists each storage path from GameFileStore.storagePaths with its free space.
 */
public class SelectPath extends OHActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState){
		GameFileStore.logMessage("SelectPath", "onCreate");
		super.onCreate(savedInstanceState);

		String items[]=new String[GameFileStore.storagePaths.length];
		
		// The list is copied so that appending the size text leaves storagePaths untouched.
		System.arraycopy(GameFileStore.storagePaths,0, items, 0, GameFileStore.storagePaths.length);
		for(int i=0;i<items.length;i++){
			StatFs stat = new StatFs(items[i]);
			// Free bytes are available blocks times block size, with both widened to long before
			// multiplying.
			long size=(long)stat.getAvailableBlocks()*(long)stat.getBlockSize();
			items[i]+="　　空き容量：";
			// The thresholds are strict, and one decimal is kept by scaling by ten and truncating:
			// 1610612736 bytes gives 15, shown as "1.5GB", while exactly 1073741824 bytes falls to
			// the MB branch as "1024.0MB".
			if(size>1024L*1024L*1024L){
				size=size*10/(1024L*1024L*1024L);
				items[i]+=(size/10L)+"."+(size%10L)+"GB";
			}
			else if(size>1024L*1024L){
				size=size*10/(1024L*1024L);
				items[i]+=(size/10L)+"."+(size%10L)+"MB";
			}
			else{
				size=size*10/1024L;
				items[i]+=(size/10L)+"."+(size%10L)+"KB";
			}
			
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(appContext,
				android.R.layout.simple_list_item_1,
				items
		);
		ListView lst=new ListView(appContext);
		lst.setAdapter(adapter);
		lst.setOnItemClickListener(new PathSelectListener(this));
		TextView mes=new TextView(appContext);
		mes.setText("ゲームのデータファイルをダウンロードします。\n"+
		             "保存先を選択して下さい。\n"+
				"※SDではないフォルダを選択した場合、ゲームが正常に動作しない事があります。\n"+
				"その場合は、アプリケーション情報よりデータを消去するか、インストールをし直して下さい。");
		LinearLayout lay=new LinearLayout(appContext);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.addView(mes);
		lay.addView(lst);
		setContentView(lay);
		
	}
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		// Checked before the range test because 103001 is also below 200000.
		if(id==103001)
		{
			dialog = new AdminAction("設定が保存できませんでした。\n"+"アプリを終了します。","OK",null).createDialog(this,true);
		}
		else if(id<200000)
		{
			dialog=super.onCreateDialog(id);
		}
		else 
		{
			// Ids from 200000 index storagePaths by offset and must lie within its length, so the base
			// class's 200000 branch is never reached here.
			String message=GameFileStore.storagePaths[id-200000];
			
			dialog = new SaveConfirmDialog(this,
							message+"\nに保存します。","OK","取消",message).createDialog(this,false);
		}
		
        return dialog;
	}


	/**
	 * These overrides only delegate; OHActivity.onResume still re-registers this as the current
	 * activity.
	 */
	@Override
	public void onPause() {
		super.onPause();

	}


	@Override
	public void onResume() {
		super.onResume();

	}


	@Override
	public void onStart() {
		super.onStart();

	}


	@Override
	public void onStop() {
		super.onStop();

	}


	
}
