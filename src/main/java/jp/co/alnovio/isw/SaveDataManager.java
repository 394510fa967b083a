/*
 * Runs the save, load and delete screen: it lays out a title, storage and mode labels, a tab
 * selector and an initially hidden list, then reacts to list picks, dialog answers, menu items and
 * the back key. buildItems reads every save file from GameFileStore and keeps those on the current
 * storage, putting a blank slot first in either save mode. currentMode, useSdcard and slotNumber
 * are shared by the list, the dialogs and the menu, so changing one screen element changes what
 * the others do. A successful load saves the storage choice to preferences, copies state into
 * AdvRun and starts main with mode 3, while the leaving flag separates closing on purpose from
 * being interrupted.
 */
package jp.co.alnovio.isw;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

public class SaveDataManager extends OHActivity implements DialogInterface.OnClickListener {  
	/**
	 * Holds the mode that was active before the menu switched to delete mode, so that a second
	 * switch can go back to it.
	 */
	int savedMode;
	float lineTextSize;
	
	private float buttonTextSize;
    private float titleSize;  // タイトル領域の文字フォントサイズ
	private float labelTextSize;
	private TextView storageView;
	private String storageLabel;
	TextView modeView;
	String modeLabel;
	int currentPage = 0;
	
	// モード
	private final int modeNone = 0;
	/**
	 * Mode codes kept in currentMode; onClick and onCreateDialog branch on these values, and
	 * modeNone means no tab is chosen and the list is hidden.
	 */
	final int modeCancelled = 1;
	final int modeOverwrite = 10;
	final int modeNewSave = 11;
	final int modeLoad = 20;
	final int modeDelete = 30;

	// 現在のモード
	int currentMode = modeNone;
	
	// セーブスロット情報
	int slotNumber;
	
	private final int noneSlot = -1;
	private final int invalidSlot = -2;
	
	// 使用デバイス
	boolean useSdcard;

	// 保存先名称
	private final String[] storageNames = {"ＳＤカード", "本体"};
	
	private final String storagePrefix = "保存先:";
	private final String storageSwitchTitle = "保存先切替";
    
    /**
     * Indexed 0 for save, 1 for load, 2 for delete and 3 for the blank label used while no mode is
     * active.
     */
    final String[] modeNames = {"保存", "読込", "削除", "　　"};

	private final String modePrefix = "モード:";
	private final String backgroundImage = "stmbg011.jpg";

    // タブボタン
	final String[] buttonLabels = {"セーブ", "ロード", "削除"};
    
    /**
     * rowLayouts and rowLabels are sized from buttonLabels, so each tab label has one entry in
     * each array.
     */
    final int buttonCount = buttonLabels.length;
    RelativeLayout[] rowLayouts = new RelativeLayout[buttonCount];
    TextView[] rowLabels = new TextView[buttonCount];  // ボタン表示用のテキストビュー
	/**
	 * Starts at 3, the same index as the blank entry in modeNames, meaning no tab is selected; the
	 * back key resets it to 3.
	 */
	int tabIndex = 3;
	
    /**
     * Screen scale from GameFileStore; every pixel size in onCreate is a base value multiplied by
     * it.
     */
    private float scale = GameFileStore.screenScale;
    private final int smallPadding = 18;
    
    private final int labelPadding = 27;  // 上下のマージン
    private int margin = smallPadding;  // 上下のマージン
	private String titleText = "";
	
	private final int baseWidth = 576;
	private final int listBaseWidth = 864;  // リスト部分のデフォルト幅
	private int listWidth = 0;

	private final int unsetA = -1;
	private final int unsetB = -1;
	private final int unsetC = -1;

	/**
	 * Both colors share the same RGB; the idle tab uses alpha 0x66 and the selected tab is fully
	 * opaque.
	 */
	final int idleColor = 0x663A94A6;
	final int selectedColor = 0xFF3A94A6;

	final private float smallSpacing = 72.0F;
	final private float largeSpacing = 108.0F;
	
	// サイドバー幅
	float sidebarWidth = 0;

    private final int codeA = 222;
    private final int codeB = 333;
    
    private Menu menu;

    // ListView
    ListView listView;

    // リストアダプター
    ChapterListAdapter adapter;
    List items;

    int tabWidth = 0;
    
    final private int smallOffset = 60;
    final private int largeOffset = 90;

    int tabHeight = 0;
    int itemTop = 0;
	// プリファレンス
	SharedPreferences prefs;
	/**
	 * Set just before this screen closes itself on purpose, so onPause and onRestart do not treat
	 * the pause as an interruption.
	 */
	boolean leaving = false;

	private final int indexSave = 0;
	private final int indexLoad = 1;
	private final int indexDelete = 2;

    // 画面種別（1:セーブ 2:ロード）
    public static int pageMode; 
    
    // セーブデータ
    SaveSlot[] saveItems;
    /**
     * slotIds and sdcardFlags are parallel arrays read by onClick with the dialog position as
     * index.
     */
    int[] slotIds;

    boolean[] sdcardFlags;
    
    /**
     * Returns the list view, which is null once onDestroy has run.
     */
    public final ListView getRowContainer() {
    	return listView;
    }
    
    // リスト表示用セーブデータ構築
    final List buildItems() {
        List items = new ArrayList();
        logMessage("SaveDataManager", "makeItems");
        // The full list from the store is kept in saveItems; onClick later reads the chapter from
        // it by position.
        saveItems = GameFileStore.listSaveFiles();

		// In either save mode a blank slot is listed first so the player can create a new save.
		// Its sdcard flag carries the current storage, which is the same field the loop below
		// filters on.
		if (currentMode == modeOverwrite || currentMode == modeNewSave) {
			// 新しいスロット
			SaveSlot item = new SaveSlot();
			item.sdcard = useSdcard;

			items.add(item);          
		}
		
		// Walks the files from last to first, so the list shows them in the reverse of the order
		// the store returns them.
		for (int i = saveItems.length -1; i >=0; i--) {

			if (saveItems[i].sdcard == useSdcard) {

				// Slots 0 and 100 are never listed, whatever storage they are on.
				if (saveItems[i].slot != 0 && saveItems[i].slot != 100) {
					items.add(saveItems[i]);
				}
			}
		}

        return items;
    }
	
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// While a tab is active, back only leaves that mode and keeps the screen open; a
			// second back press then closes it.
			if (currentMode != modeNone) {
				// タブ選択状態解除
	    		for (int i = 0; i < buttonCount; i++) {
					rowLabels[i].setBackgroundColor(idleColor);  
					rowLabels[i].setTextColor(0xFFFFFFFF);  
	    		}

				// Hiding the list and going back to modeNone puts the screen back in the state it
				// has right after onCreate.
				listView.setVisibility(ListView.INVISIBLE);
				currentMode = modeNone;
				modeLabel = modePrefix + modeNames[3];
		    	modeView.setText(modeLabel);
		    	tabIndex = 3;
		    	
				// Returning true consumes the back key so it does not close the activity as well.
				result = true;
			} else {
             	// 画面を閉じる
            	leaving = true;

				// leaving is set first so that the onPause caused by finish does not stop the
				// audio or reset AdvRun.mode.
				finish();
        	}

		}
		return result;
	}

	// ダイアログで項目が選択された時の処理
	@Override
	public void onClick( DialogInterface dialog, int which ) {
		// which is the position chosen in the dialog; it picks both the slot and its storage, so
		// useSdcard can change here.
		slotNumber = slotIds[which];
		useSdcard = sdcardFlags[which];
		
		byte[] bytes = null;
		// Save and delete modes only open a yes/no dialog, whose action classes are built in
		// onCreateDialog; only load does its work here.
		switch (currentMode) {
		// 上書き保存
		case modeOverwrite:
			// Dialog id 108001 is the overwrite confirmation built in onCreateDialog.
			reshowDialog(
					108001);
			break;
		// 新規保存
		case modeNewSave:
			reshowDialog(
					108002);
			break;
			
		// モード削除
		case modeDelete:
			reshowDialog(
					108003);
			break;
			
		// 読込
		case modeLoad:
			final String slotText = String.valueOf(slotNumber);

			// Turns the slot number's decimal text back into the int slot index passed to
			// loadSaveBytes.
			int item_index = slotText.compareTo("") == 0 ? 0 : Integer.parseInt(slotText);

			// A read exception shows dialog 108005 (data not found) and a false result from
			// AdvRun.loadSaveData shows 108006 (data broken); both cases break out before the
			// preferences or AdvRun state are touched.
			try {
				if (currentMode == modeLoad) {
					// 単一ロード
					bytes = GameFileStore.loadSaveBytes(useSdcard, item_index);
				}
			} catch (final Exception e) {
				// 単一ロード エラー
				showDialog(
						108005);
				break;
			}

			// セーブデータ読込
			if (!AdvRun.loadSaveData(bytes) && currentMode == modeLoad) {
				// 単一ロード エラー
				showDialog(
						108006);
				break;
			}
			
			// プリファレンス
			SharedPreferences.Editor ed = prefs.edit();
			// The storage of the loaded slot becomes the default, because onCreate reads the same
			// "sdcard" key, with true as default, the next time the screen opens.
			ed.putBoolean("sdcard", useSdcard);
			ed.commit();
			
			// Integer division drops the last digit, so chapter 37 gives 3.
			AdvRun.unusedCounter = saveItems[which].chapter / 10;
			
			// Copies the first five entries of favorValues into menuFlags; both arrays must hold
			// at least five values.
			for (int fi = 0; fi < 5; fi++) {
				AdvRun.menuFlags[fi] = AdvRun.favorValues[fi];
			}

			// スタート
			final Intent intent = new Intent(getApplicationContext(), main.class);
			// main is started with mode 3 after a successful load.
			intent.putExtra("mode", 3);
			startActivity(intent);
			finish();
			// Called after startActivity and finish so that the fade animations replace the
			// default transition for this switch.
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			break;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  

		// 全画面表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// タイトルなし
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// リストアダプター
		final WeakReference<SaveDataManager> me = new WeakReference<SaveDataManager>(
				this);
		
		// The static field holds this screen only weakly, so the adapter can reach it without
		// keeping a destroyed activity in memory.
		ChapterListAdapter.screenRef = me;

		savedMode = 0;


		// プリファレンス取得
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// 保存先デバイス
		useSdcard = prefs.getBoolean("sdcard", true);
  
		// ディスプレイメトリック取得（デバイスに依存しない（dp）単位でレイアウトの設定をするため）
		final DisplayMetrics metrics = new DisplayMetrics();
		// scaledDensity includes the user's font scale; dividing by it below keeps text at the
		// same physical size. For example, with scale 1.5 and scaledDensity 2 the title is 42 ×
		// 1.5 / 2 = 31.5.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final float metricsDensity = metrics.scaledDensity;

		// With scale 1.5 this gives a list 1296 wide, tabs 499 by 135 and a sidebar of 162.
		listWidth = (int)(scale * listBaseWidth);

		tabWidth = (int)(scale * 333);
		tabHeight = (int)(scale * 90);
        titleSize = scale * 42.0F / metricsDensity;
        lineTextSize = scale * 38.0F / metricsDensity;
        labelTextSize = scale * 34.0F / metricsDensity;
        
        buttonTextSize = scale * 28.0F / metricsDensity;
        margin = (int)(scale * labelPadding);  // 上下のマージン
        sidebarWidth = scale * 108;

        // The sidebar width already includes scale once and is multiplied by scale again here, so
        // with scale 1.5 the left margin of the list is 162 × 1.5 / 2 = 121.
        int sideWidth = (int)(sidebarWidth * scale / 2);
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The content area is the display width minus the sidebar, centred horizontally in the
        // main layout.
        int contentWidth = wm.getDefaultDisplay().getWidth() - (int)sidebarWidth;

		// メインレイアウト
		RelativeLayout mainLayout = new RelativeLayout(getApplicationContext());
		setContentView(mainLayout);

		// 背景
		ImageView backgroundView = new ImageView(getApplicationContext());
		AdvRun.loadImage(backgroundView, backgroundImage);  // 画像読み込み
		backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 中央で切り抜き
        mainLayout.addView(backgroundView, new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// 全体エリア
		RelativeLayout.LayoutParams containLayoutParam = new RelativeLayout.LayoutParams(
				contentWidth, LayoutParams.WRAP_CONTENT);
		containLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout containLayout = new RelativeLayout(getApplicationContext());
		mainLayout.addView(containLayout, containLayoutParam);

        // タイトルエリア
		TextView titleView = new TextView(getApplicationContext());
		// The ids 1 to 5 set here are what the later addRule calls refer to: the mode label sits
		// left of 2, and the selector and the list sit below 1, with the list also right of 4.
		titleView.setId(1);
		
    	// pageMode 1 titles the screen with the save label and 2 with the load label; any other
    	// value leaves the title empty.
    	if (pageMode == 1) {
    		titleText = buttonLabels[0];
    	} else if (pageMode == 2) {
    		titleText = buttonLabels[1];
    	}

        titleView.setText(titleText);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
		containLayout.addView(titleView);
		
		RelativeLayout.LayoutParams storageParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		storageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		storageParams.setMargins(0, margin / 2, 0, 0);
		
		storageView = new TextView(getApplicationContext());
		storageView.setId(2);
		// Shows the SD card name unless useSdcard is false, in which case the device name is used.
		storageLabel = storagePrefix + storageNames[0];

		if (!useSdcard) {
			storageLabel = storagePrefix + storageNames[1];
		}

		storageView.setText(storageLabel);
		storageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
		storageView.setTextColor(0xFFFFFFFF);
		containLayout.addView(storageView, storageParams);

		RelativeLayout.LayoutParams modeParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		modeParams.addRule(RelativeLayout.LEFT_OF, 2);

		modeParams.setMargins(0, margin / 2, margin, 0);
		modeView = new TextView(getApplicationContext());
		modeView.setId(3);
		
		// Maps currentMode to a modeNames index; both save modes share index 0 and any unlisted
		// mode keeps 3, the blank label.
		int modpos = 3;
		switch (currentMode) {
		case modeNone:
			modpos = 3;
			break;
		case modeOverwrite:
		case modeNewSave:
			modpos = 0;
			break;
		case modeLoad:
			modpos = 1;
			break;
		case modeDelete:
			modpos = 2;
			break;
		}
		modeLabel = modePrefix + modeNames[modpos];
		
		modeView.setText(modeLabel);
		modeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
		modeView.setTextColor(0xFFFFFFFF);
		containLayout.addView(modeView, modeParams);

		// セレクタ部分
		RelativeLayout.LayoutParams selectorLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// The selector and the list are both placed below the title, so they start on the same
		// row.
		selectorLayoutParam.addRule(RelativeLayout.BELOW, 1);

		ModeTabLayout selectorLayout = new ModeTabLayout(this, getApplicationContext());
      	selectorLayout.setId(4);
		
		containLayout.addView(selectorLayout, selectorLayoutParam);
		
		itemTop = selectorLayout.getTop();

		//--------------------
		// 本体リスト
		//--------------------
		// リストレイアウト
		final RelativeLayout.LayoutParams listLayoutParam = new RelativeLayout.LayoutParams(
				listWidth,
				LayoutParams.WRAP_CONTENT);

		listLayoutParam.addRule(RelativeLayout.BELOW, 1);
		listLayoutParam.addRule(RelativeLayout.RIGHT_OF, 4);
		listLayoutParam.setMargins(sideWidth, 0, 0, 0);

		// リストビュー
		listView = new ListView(getApplicationContext());
		listView.setId(5);
		// The list stays hidden until a mode is chosen; dispatchKeyEvent hides it again when the
		// mode is cleared.
		listView.setVisibility(ListView.INVISIBLE);
		listView.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
		listView.setCacheColorHint(0x00000000);
		listView.setSelector(new ColorDrawable(Color.argb(0x00, 0x00, 0x00, 0x00)));
		
		listView.setAdapter(adapter);

		// List taps go to SaveDataItemClickListener, which is given this screen.
		listView.setOnItemClickListener(new SaveDataItemClickListener(this));
		containLayout.addView(listView, listLayoutParam);

		// 下部エリア
		final RelativeLayout.LayoutParams bottomLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		bottomLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bottomLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		final RelativeLayout bottomLayout = new RelativeLayout(appContext);
		mainLayout.addView(bottomLayout, bottomLayoutParam);
		
		// 戻るボタン
		final Button closeButton = new Button(appContext);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		// In load mode the back button reads as a title label; otherwise it reads as a back label.
		if (pageMode == 2) {
			closeButton.setText("ﾀｲﾄﾙ");
		} else {
			closeButton.setText("戻る");
		}
		closeButton.setOnClickListener(
           		new SaveDataCloseListener(this));
		bottomLayout.addView(closeButton);

	}
		
    // ダイアログ表示処理（ダイアログ表示イベント発生時に自動で呼び出される）
	@Override
	protected Dialog onCreateDialog( final int id ) {
		Dialog dialog;
		// Each dialog id maps to one action class and message; ids not listed here go to the
		// superclass.
		switch( id ) {
		case 108001: {
			dialog = new SaveDataSaveAction(this,"データを上書きします、よろしいですか？", "はい", "いいえ").createDialog(this);
			break;
		}

		case 108002: {
			dialog = new SaveNewSlotAction(this,"セーブデータを作成します、よろしいですか？", "はい", "いいえ").createDialog(this);
			break;
		}

		case 108004: {
			dialog = new SaveDataNoopAction(this).createDialog(this,"保存失敗", "OK", null, false);
			break;
		}

		case 108005: {
			dialog = new NoOpAction(this,"セーブデータが見つかりません。", "OK").createDialog(this);
			break;
		}

		case 108006: {
			dialog = new SaveDataPlaceholderAction(this).createDialog(this,"セーブデータが壊れています。", "OK", null, false);
			break;
		}
			
		case 108007: {
			dialog = new SaveDataPlaceholderAction(this).createDialog(this,"削除失敗", "OK", null, false);
			break;
		}

		case 108003: {
			dialog = new DeleteSaveAction(this,"このデータを削除します、よろしいですか？", "はい", "いいえ").createDialog(this);
			break;
		}

		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	// オプションメニュー生成時に呼び出される処理
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	this.menu = menu;
    	// Only item 1, the storage switch, is added when the menu is first created.
    	final boolean result = super.onCreateOptionsMenu(this.menu);
    	
    	// オプションメニュー項目
		this.menu.add(Menu.NONE, 1, Menu.NONE, storageSwitchTitle);
        
      return result;
    }
    
    @Override
	public void onDestroy() {
		// Clears the texts and the list's adapter and drops the view references before the
		// superclass runs its own teardown.
		storageView.setText(null);
		storageView = null;
		modeView.setText(null);
		modeView = null;
		if (listView != null) {
			listView.setAdapter(null);
		}
		listView = null;

		// 終了
		super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// 選択された機能のIDによって処理の分岐

		switch (item.getItemId()) {
		// Item 1 flips the storage, updates its label and rebuilds the list from the files on the
		// new storage.
		case 1:
			// 選択デバイス切替
			if (useSdcard) {
				useSdcard = false;
			} else {
				useSdcard = true;
			}

			storageLabel = storagePrefix + storageNames[0];

			if (!useSdcard) {
				storageLabel = storagePrefix + storageNames[1];
			}
			
			storageView.setText(storageLabel);

			// The old list is cleared before a new one is built and passed to a new adapter.
			if (items != null) {
				items.clear();
			}
			items = buildItems();

			adapter = new ChapterListAdapter(getApplicationContext(), items);
			listView.setAdapter(adapter);

			break;
			
		// Item 2 toggles delete mode. For example, from load mode (20), savedMode becomes 20,
		// currentMode 30 and the label shows delete; pressing it again restores 20.
		case 2:
			// モード選択変更イベント
			items.clear();
			if (currentMode != modeDelete) {
				// 現在のモードを退避
				savedMode = currentMode;
				currentMode = modeDelete;
				modeLabel = modePrefix + modeNames[2];
			} else {
				if (savedMode == modeOverwrite || savedMode == modeNewSave) {
					modeLabel = modePrefix + modeNames[0];
				} else if (savedMode == modeLoad) {
					modeLabel = modePrefix + modeNames[1];
				}

				currentMode = savedMode;
			}

			modeView.setText(modeLabel);

			items = buildItems();
			adapter = new ChapterListAdapter(getApplicationContext(), items);
			listView.setAdapter(adapter);

			// オプションメニュー項目
			menu.clear();
			menu.add(Menu.NONE, 1, Menu.NONE, storageSwitchTitle);

			// The rebuilt item 2 is labelled with the mode it switches to: the saved mode while in
			// delete mode, otherwise delete.
			if (currentMode == modeDelete && (savedMode == modeOverwrite || savedMode == modeNewSave)) {
				menu.add(Menu.NONE, 2, Menu.NONE, modeNames[0] + "モード");
			} else if (currentMode == modeDelete && savedMode == modeLoad) {
				menu.add(Menu.NONE, 2, Menu.NONE, modeNames[1] + "モード");
			} else {
				menu.add(Menu.NONE, 2, Menu.NONE, modeNames[2] + "モード");
			}

			break;
		}

		// スーパークラスのメソッドを呼び出し
		return super.onOptionsItemSelected(item);
	}
    
	@Override
	public void onPause() {
		super.onPause();
		// An interruption that was not started by this screen resets AdvRun.mode, stops the music,
		// sound effects and voice, and closes the screen.
		if (!leaving) {
			AdvRun.mode = 0;
			GameFileStore.stopBgm();
			GameFileStore.stopSe();
			GameFileStore.stopVoice();
			
			if (!this.isFinishing()) {
				finish();
			}
		}
	}  

    @Override
	public void onRestart( ) {
		super.onRestart();
		
		// Coming back without having left on purpose returns RESULT_OK to the caller and closes.
		if (!leaving) {
			//リザルトをセットして戻る
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
