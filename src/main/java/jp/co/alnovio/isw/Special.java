/*
 * Shows a bonus screen: a title, a list of banner images read from game files and a back button,
 * laid out in a RelativeLayout. loadSpecialItems builds the list entries, and the static sizes and
 * weak activity reference it sets on ItemAdapter must be in place before the adapter is created. A
 * chosen item goes through openItem, which opens a web address, starts main in mode 4 or 5, or
 * opens the code input screen. As in the save screen, the leaving flag separates closing on
 * purpose from being interrupted, and onDestroy resets ItemAdapter.dirty.
 */
package jp.co.alnovio.isw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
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

// アクティビティ
public class Special extends OHActivity {
	private float buttonTextSize;
    private float titleSize;                       // タイトル領域の文字フォントサイズ

	private int sideMargin;
    ItemAdapter adapter;                          // リストアダプター
    ListView listView;
    
	private final int unsetA = -1;
	private final int unsetB = -2;
	/**
	 * Scaled by density in onCreate and subtracted from the display width to give the width of the
	 * top area.
	 */
	private final float baseSideMargin = 108;
	private final int listBaseWidth = 800;
	private final int labelWidth = 160;
	
	private final int unsetC = -1;

	// タイトル
    private final String titleText = "特典";

    // 画面倍率
    private final float density = GameFileStore.screenScale;
    
    private final String backgroundImage = "stmbg011.jpg";
	
	private final int highlightColor = 0x30000000;

  	private float scrollOffset = 0;

    private int sampleCount = 1;
	private int selectedItem = 0;
	private int pendingItem = unsetA;

	// 中身のリスト
	List items;

    /**
     * Six images are tried, numbered 01 to 06 in the file names below.
     */
    private final int itemCount = 6;
	/**
	 * The %02d field is filled with the one-based item number, so item 0 reads stmsp01.png and its
	 * pressed form stmsp01n.png.
	 */
	private final String imageFormat = "stmsp%02d.png";
	private final String imageFormatPressed = "stmsp%02dn.png";

	/**
	 * Set before this screen starts main or the code input screen, so onPause and onRestart do not
	 * close it as an interruption.
	 */
	boolean leaving = false;

	private boolean enabled = true;
    
	private final int specialListMode = 0;
	private final int topLayoutId = 1;
	private final int listViewId = 2;
	private final int actionThree = 3;
	private final int actionFour = 4;
	private final int actionFive = 5;
    private final int actionSix = 6;
    private final int actionSeven = 7;

	final Uri linkUri = Uri.parse("http://");

	final Uri linkUriAlt = Uri.parse("http://");

	final Uri goodsUri = Uri.parse("http://shop.example/goods.html");
	
	private ImageView backgroundView;
	
	// 特典画像からリストを生成
    final List loadSpecialItems() {

        // 返却 list
        final List items = new ArrayList();

		// One VoiceItem is made for every index, including those never added to the list.
		final VoiceItem[] voiceItems = new VoiceItem[itemCount];
		
        // アイテム登録
        for (int i = 0; i < itemCount; i++) {
        	voiceItems[i] = new VoiceItem();

			// Both the normal and the pressed image are read for each index; either one may be
			// null.
			final byte[] imageData = GameFileStore.readFile(String.format(imageFormat, (i + 1)));
			final byte[] imageDataPressed = GameFileStore.readFile(String.format(imageFormatPressed, (i + 1)));

    		voiceItems[i].image = imageData;
    		// While ItemAdapter.dirty is set, the item at defaultIndex shows its pressed image
    		// instead of the normal one.
    		if (ItemAdapter.dirty && i == defaultIndex) {
        		voiceItems[defaultIndex].image = imageDataPressed;
        	}
    		
    		voiceItems[i].title = "";
            voiceItems[i].unlockState = 0;
			// index keeps the original 0 to 5 number even though the first two items are left out
			// of the list.
			voiceItems[i].index = i;
    			
			// 画像データのないアイテムは追加しない
   			if (imageData != null || imageDataPressed != null) {
    			// Indexes 0 and 1 are never listed, so the list holds at most four items, stmsp03
    			// to stmsp06.
    			if (i >= 2) {
   	   				items.add(voiceItems[i]);
   	   			}
   	   		}
        }

     	return items;
    }

	// 選択された項目の処理
	void openItem(int position) {
		// Positions 3 and 4 set ItemAdapter.listMode and open main with modes 4 and 5. Positions
		// 0 to 2 open the browser without setting leaving, so onPause then closes this screen.
		switch (position) {
		case 0:
			startActivity(new Intent(Intent.ACTION_VIEW, linkUri));
			break;
		case 1:
			startActivity(new Intent(Intent.ACTION_VIEW, linkUriAlt));
			break;
		case 2:
			startActivity(new Intent(Intent.ACTION_VIEW, goodsUri));
			break;
		case 3: {
			ItemAdapter.listMode = 20;
			leaving = true;
			final Intent intent = new Intent(appContext, main.class);
			intent.putExtra("mode", 4);
			startActivity(intent);
			finish();
			break;
		}
		case 4: {
			ItemAdapter.listMode = 50;
			leaving = true;
			final Intent intent = new Intent(appContext, main.class);
			intent.putExtra("mode", 5);
			startActivity(intent);
			finish();
			break;
		}
		// The code input screen also counts as leaving on purpose.
		case 5:
			leaving = true;
			startActivity(new Intent(appContext, CodeInput.class));
			finish();
			break;
		default:
			break;
		}
	}
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key closes the screen on release without setting leaving.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		// 画面を閉じる
			finish();
		}
		// Always returns false, so the key event is not marked as consumed here.
		return false;
	}

	// 差し替え画像を使う項目の位置
	int defaultIndex;

	/**
	 * Static copy of the application context, set in onCreate before the items are loaded.
	 */
	public static Context applicationContext;
	
	@Override
	public
	void onCreate(final Bundle icicle) {
		super.onCreate(icicle);  

		// 全画面表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// タイトルなし
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 変数を最初に初期化
    	ItemAdapter.listMode = specialListMode;

		// The adapter gets this screen only through a weak reference, so the static field does not
		// keep it alive.
		final WeakReference<Special> me = new WeakReference<Special>(this);
    	
		ItemAdapter.activityRef = me;
		
		// ディスプレイメトリック取得（デバイスに依存しない（dp）単位でレイアウトの設定をするため）
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();

		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Dividing by scaledDensity keeps the text at the same physical size across devices; for
		// example, density 1.5 and scaledDensity 2 give a title size of 31.5.
		final float metricsDensity = metrics.scaledDensity;

        // フォントサイズ
        titleSize = (density * 42 / metricsDensity);

        buttonTextSize = density * 28 / metricsDensity;
		// With density 1.5 the side margin is 162, and the banners below are 1200 by 240.
		sideMargin = (int)(baseSideMargin * density);

        // These static sizes (banner width and height) are read by MessageItemView, so they must be
        // set before the adapter is created.
        ItemAdapter.imageWidth = (int)(density * listBaseWidth);
      	ItemAdapter.imageHeight = (int)(density * labelWidth);
		
  		// Set before loadSpecialItems and the adapter so that code running from them can already
  		// use it.
  		applicationContext = getApplicationContext();

		// stmsp01-06を読み込む
		items = loadSpecialItems();

		// The adapter is built only after the static image sizes and the item list above are set.
		adapter = new ItemAdapter(getApplicationContext(), items);

		final RelativeLayout mainLayout = new RelativeLayout(getApplicationContext());
		setContentView(mainLayout);

		// 背景

		backgroundView = new ImageView(getApplicationContext());
		AdvRun.loadImage(backgroundView, backgroundImage);  // 画像読み込み
		backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);  // 中央で切り抜き
        mainLayout.addView(backgroundView, new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// The display width minus the side margin; the top area uses this width and is centred.
		final int contentWidth = display.getWidth() - sideMargin;

		// 上部のレイアウト
		final RelativeLayout topContainLayout = new RelativeLayout(getApplicationContext());

		// 上部エリア
		final RelativeLayout.LayoutParams topContainLayoutParam = new RelativeLayout.LayoutParams(
				contentWidth, LayoutParams.WRAP_CONTENT);
		topContainLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // 見出し部分
        topContainLayout.setId(topLayoutId);
 		// The list is placed BELOW this container by its id, topLayoutId.
 		mainLayout.addView(topContainLayout, topContainLayoutParam);

		// タイトルエリア
		final TextView titleView = new TextView(getApplicationContext());
        // Uses the one-argument setTextSize, which takes scaled pixels, while the close button
        // names DIP units.
        titleView.setTextSize(titleSize);
		titleView.setTextColor(0xFFFFFFFF);

		titleView.setText(titleText);
		titleView.setGravity(Gravity.CENTER_VERTICAL);

		// パラメータ
        RelativeLayout.LayoutParams titleLayoutParam = new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		topContainLayout.addView(titleView, titleLayoutParam);

		//--------------------
		// 本体リスト
		//--------------------
		// リストビュー
		listView = new ListView(getApplicationContext());
		listView.setId(listViewId);
		listView.setCacheColorHint(0x00000000);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new SpecialItemClickListener(this));

		// リストレイアウト
		final RelativeLayout.LayoutParams listLayoutParam = new RelativeLayout.LayoutParams(
				ItemAdapter.imageWidth,
				LayoutParams.WRAP_CONTENT);
		
		listLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Relies on the id given to the top container, so the list starts under the title.
		listLayoutParam.addRule(RelativeLayout.BELOW, topLayoutId);

		mainLayout.addView(listView, listLayoutParam);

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
		// The close button gets SpecialCloseListener, which is given this screen.
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		closeButton.setText("戻る");
		closeButton.setOnClickListener(
           		new SpecialCloseListener(this));

		bottomLayout.addView(closeButton);
	}
	
	// ダイアログ表示処理（ダイアログ表示イベント発生時に自動で呼び出される）
	@Override
	protected Dialog onCreateDialog( final int id ) {
		Dialog dialog;
		switch( id ) {
		// Both ids create a single OK dialog through SpecialBackAction; other ids go to the
		// superclass.
		case 300000:
			dialog = new SpecialBackAction(this).createDialog(this,"作成中", "OK", null, false);
			break;
				        
		case 160001: {
			dialog = new SpecialBackAction(this).createDialog(this,"ショートストーリーが追加されています。\n" +
					"設定画面より「ファイル管理⇒更新チェック」を行なうと選択可能となります。", "OK", null, false);
			break;
		}
			
		default:
			dialog = super.onCreateDialog( id );
			break;
    	}
		return dialog;
    }

	@Override
	public void onPause() {
		super.onPause();
		// If the screen is interrupted without leaving on purpose, it closes itself.
		if (!leaving) {
			if (!this.isFinishing()) {
				finish();
			}
		}
	}  
	
	@Override
	public void onRestart( ) {
		super.onRestart();
  
		// Coming back without having left on purpose returns RESULT_OK and closes this screen.
		if (!leaving) {
			//リザルトをセットして戻る
			setResult(Activity.RESULT_OK);
			finish();
		}

	  // Loads the background again on every restart, including when finish was just called above.
	  AdvRun.loadImage(backgroundView, backgroundImage);  // 画像読み込み
	}

	@Override
	public void onDestroy() {
		// Clearing dirty afterwards means the next loadSpecialItems uses the normal image at
		// defaultIndex.
		super.onDestroy();
		// 差し替えフラグを戻す
        ItemAdapter.dirty = false;
	}
}
