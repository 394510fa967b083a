/*
 * Builds a new-game screen where the player enters a given name, laying out a background, a title,
 * a name field, two image buttons and a back button in pixels measured from the screen center and
 * scaled by the shared screen ratio. Touches on the image buttons go through onTouch, which swaps
 * the button bitmap while it is held and cancels the press if the finger leaves its bounds. On
 * release, onTouch checks the name against isValidName, the ban list file and a length limit, then
 * opens one of the dialogs built in onCreateDialog by id. The activity finishes itself whenever it
 * pauses.
 */
package jp.co.alnovio.isw;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

// 新規ゲームの名前入力画面
public class NewGameActivity extends OHActivity implements View.OnFocusChangeListener, View.OnTouchListener{
	public static SaveDataHelper gameDataManager ;
	/**
	 * Set true by startGame and markLaunching and cleared again in onPause.
	 */
	boolean launchingGame = false ;
    // 表示画像状態定義
	private final int stateNone 	= 0; 
	private final int stateFirst 	= 1; 
	private final int stateInvalid 	= -1; 
	private final int stateCancel 	= -2; 
	private RelativeLayout rootLayout;
	private final int paddingDP = 12;
	private final int paddingSmallDP = 6;
	private float touchTop;
	private float touchBottom;
	private float touchLeft;
	private float touchRight;
	private String errorMessage;
	private int padding;
	private int paddingBottom;
	private float titleTextSize;
	private String [] bannedNames;
	private float nameTextSize;
	private float buttonTextSize;
	private int bannedNameCount ;
	// ボタン画像定義
	private final String NEWTW_BUTTON_IMAGES [] = {
		"stmbt101.png", "stmbt102.png", 
		"stmbt101n.png","stmbt102n.png"
	};
	private final int BUTTON_SPACING = 5;
	// その他項目定義
	private final int buttonCount = (NEWTW_BUTTON_IMAGES.length/2);
	private final int columnCount = 2;
	/**
	 * Read once, when the instance is created; every pixel size and offset below is a design value
	 * multiplied by it.
	 */
	private final float screenRatio = GameFileStore.screenScale ;
	/**
	 * Index of the image button last touched; onTouch sets it, and it picks both the save slot
	 * byte and the bitmap to swap.
	 */
	private int pressedButton = 0;
	private int nameFieldWidth;
	private int buttonAreaHeight;
	private int nameFieldHeight;
	/**
	 * Holds buttonCount normal bitmaps followed by buttonCount alternates, so index i +
	 * buttonCount (i + 2 here) is the held image of button i.
	 */
	private Bitmap [] buttons = new Bitmap[buttonCount * 2];
	/**
	 * Field 0 is added but hidden; only field 1 takes the name, though both are length-checked.
	 */
	EditText[] nameField = new EditText[2];
	private ImageButton[] buttonLayout = new ImageButton[buttonCount];
	/**
	 * 1 after the finger slid off a held button, so the next ACTION_UP is ignored once and resets
	 * it to 0.
	 */
	private int cancelledTouch;
	private final String BG_NEWTW_BUTTON_IMAGE = "stmbg012.jpg";
	private int screenWidth = 0;
	private int screenHeight = 0;
	private final float BUTTON_WIDTH_DP = 54;
	private final float PANEL_WIDTH_DP = 680;
	private final float PANEL_HEIGHT_DP= 325;
	private final float BG_WIDTH_DP = 180;
  	private final float BG_HEIGHT_DP= 270;
  	private final float DIALOG_WIDTH_DP = 650;
	private final float DIALOG_HEIGHT_DP= 410;

	private final int noSelection = -1;
	private final float BUTTON_AREA_DP = 108;
	private int buttonAreaWidth = 0;
	private final float MARGIN_NONE = 0;
	private final float TEXT_SPACING_DP = 7;

	private final String	DEFAULT_NAME		= "初めから";

	// ゲーム画面へ遷移します
	static void startGame(NewGameActivity activity) {
		// Set before startActivity and finish so the flag is already true while this activity is
		// being torn down.
		activity.launchingGame = true;
		Intent intent = new Intent(activity.getApplicationContext(), main.class);
		intent.putExtra("mode", 3);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		activity.finish();
	}
	
	/** 名前が全角文字のみで構成されているかを判定します */
	private static boolean isValidName(String str) {
		// Only a placeholder; each loop pass replaces it with the current character's UTF-8 bytes.
		byte[] bytes = new byte[str.length() + 1];
		int len = str.length();	//文字数を取得
		boolean validName = false;	// 有効名

		// 未入力の場合は無効とします
		if(len==0){
			// An empty string is rejected before any character is examined.
			validName = false;
		}
		else{
			validName = true;
			for(int i = 0; i < len; i++) {
				// Each char is a single UTF-16 unit, so a surrogate half is encoded on its own
				// here.
				String ch = str.substring(i, i+1);	//1文字取り出す

				try {
					bytes = ch.getBytes("UTF-8");	//一文字UTF-8でコードに直す
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				//1バイト文字（半角文字）が含まれているかの判定
				if( ((bytes[0] & 0xff) < 0x80) ) {
					// Any byte below 0x80 is a one-byte UTF-8 sequence, an ASCII character; for
					// example "a" gives 0x61 and fails, while "ア" gives E3 82 A2 and passes this
					// and the checks below.
					validName = false;
				}

				//ノーブレークスペース
				if( (bytes[0] & 0xff)==0xc2 && (bytes[1] & 0xff)==0xa0 ) {
					// C2 A0 is the UTF-8 form of U+00A0.
					validName = false;
				}

				//全角スペース
				if((bytes[0] & 0xff)==0xe3 && (bytes[1] & 0xff)==0x80 && (bytes[2] & 0xff)==0x80) {
					// E3 80 80 is the UTF-8 form of U+3000, the ideographic space.
					validName = false;
				}

				//半角カナ
				if((((bytes[0] & 0xff)==0xef && (bytes[1] & 0xff)==0xbd && (bytes[2] & 0xff)>=0xa1)) ||(((bytes[0] & 0xff)==0xef && (bytes[1] & 0xff)==0xbe && (bytes[2] & 0xff)<=0x9f))) {
					// EF BD A1–BF and EF BE 80–9F together cover U+FF61 to U+FF9F, the halfwidth
					// katakana block.
					validName = false;
				}
			}
		}
		// Any one failing character leaves the result false; later passes never set it back to
		// true.
		return validName;
	}

	// 名前をプリファレンスに保存します
	void savePreference() {
		// Same default preferences and "cname" key that onCreate reads, so the saved name is shown
		// in the field next time.
		final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		ed.putString("cname", AdvRun.heroineName);
		// commit writes synchronously, so the value is stored before this returns.
		ed.commit();
	}

	static void markLaunching(NewGameActivity activity) {
		activity.launchingGame = true;
	}
	
	@Override
	// アクティビティが作成された時に呼び出されます
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    // 保存された設定値を取得します
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
		// 設定したアシスタントの名前をヒロインネームに読み込む
		AdvRun.heroineName = preferences.getString("cname", "アリア");
		// When false, the second image button is hidden further down.
		boolean isPrologueDownloaded = preferences.getBoolean("prologue", false);
		
	    gameDataManager = new SaveDataHelper(getApplicationContext());		// データマネージャー
	    
		// Clears any cancelled press so the first touch is handled normally.
		cancelledTouch = 0;
    	// ディスプレイオブジェクトを取得します
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		// 画面の中心座標を設定します
		final float centerX = (screenWidth / 2);
		// Integer division happens before the float conversion, so an odd width drops half a
		// pixel.
		final float centerY = (screenHeight / 2);
		// 標準のＬＡＹＯＵＴパラメータを定義します
		LayoutParams layoutParameters;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Sizes are applied in DIP units, which multiply by density, so dividing by scaledDensity
		// first makes the text about 42 × screenRatio pixels when the two densities match.
		titleTextSize = 42 * screenRatio / dm.scaledDensity;
		nameTextSize = 34 * screenRatio / dm.scaledDensity;
		buttonTextSize = 28 * screenRatio / dm.scaledDensity;
		final int NAME_FIELD_WIDTH_PX = (int)(BG_WIDTH_DP*screenRatio) ; 		// 名前欄の幅
		buttonAreaHeight = (int)(BG_HEIGHT_DP*screenRatio) ;
		final int NAME_FIELD_HEIGHT_PX = (int)(BUTTON_WIDTH_DP*screenRatio) ; 		// テキストフィールドの高さ
		
		// Button and name field positions are offsets from the screen center; at 1280×720 with
		// ratio 1.0 the first button sits at left 650, top 410.
		final int BUTTON_LEFT_PX = (int) (centerX + 10.0f * screenRatio);
		final int BUTTON_TOP_PX = (int) (centerY + 50.0f * screenRatio);

		final int NAME_FIELD_LEFT_PX = (int) (centerX + 40.0f * screenRatio);
		final int NAME_FIELD_TOP_PX = (int) (centerY - 35.0f * screenRatio);

		final int PANEL_PADDING_PX = (int)((paddingDP)*screenRatio);
		paddingBottom = (int)((paddingDP/2)*screenRatio);

		buttonAreaWidth = (int) ((BUTTON_AREA_DP*screenRatio)) ;
		padding = (int)((paddingDP)*screenRatio);
		// The field box grows by the padding on both sides and once in height: 180 + 2·12 = 204
		// wide and 54 + 12 = 66 high at ratio 1.0.
		nameFieldWidth = NAME_FIELD_WIDTH_PX + PANEL_PADDING_PX*2 ;
		nameFieldHeight = NAME_FIELD_HEIGHT_PX + PANEL_PADDING_PX;
		// Shifts left by the padding plus twice a fifth of it in integer math: 680 − (12 + 2·2) =
		// 664 at 1280 wide and ratio 1.0.
		final int nameFieldLeft = NAME_FIELD_LEFT_PX - (PANEL_PADDING_PX+(PANEL_PADDING_PX/5)*2);
		final int nameFieldTop = NAME_FIELD_TOP_PX - paddingBottom;

		// ルートレイアウトを作成して設定します（全画面表示）
		rootLayout = new RelativeLayout(getApplicationContext());
		// Set as content first, so rootLayout exists for onDestroy even if loading later returns
		// early.
		setContentView(rootLayout);
		
		layoutParameters = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);

		// 背景画像を表示するビューを作成してルートレイアウトに配置します
		ImageView bkgndView = new ImageView(getApplicationContext());
		bkgndView.setScaleType(ScaleType.CENTER_CROP);
		rootLayout.addView(bkgndView, layoutParameters);
		
		// Narrows the centered title area by the button area width, leaving that space at the
		// sides.
		layoutParameters = new LayoutParams(display.getWidth() - buttonAreaWidth, LayoutParams.FILL_PARENT);
		layoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout mainLayout = new RelativeLayout(appContext);
		rootLayout.addView(mainLayout, layoutParameters);

		TextView titleLabel = new TextView(appContext);

		titleLabel.setTextColor(Color.WHITE);
		titleLabel.setText(DEFAULT_NAME);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

		mainLayout.addView(titleLabel);
		
		int index;
		LayoutParams [] bnParams = new LayoutParams[buttonCount];
		LayoutParams [] textParams = new LayoutParams[2];

		for (index = 0; index < 2; index++) {
			nameField[index] =  new EditText (getApplicationContext());
			// Ids are index + 1, the same values the image buttons receive later.
			nameField[index].setId(index+1);
			nameField[index].setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameTextSize);
			nameField[index].setPadding(padding, 0,padding, paddingBottom);	
			nameField[index].setInputType(InputType.TYPE_CLASS_TEXT);
			textParams [index]= new LayoutParams(nameFieldWidth, nameFieldHeight);
			if (index == 0){
				textParams [0].setMargins(nameFieldLeft,nameFieldTop, 0, 0);
				// Field 0 stays empty and hidden, so its length checks in onTouch and
				// onCreateDialog see zero characters.
				nameField[0].setVisibility(View.GONE);
			}
			else {
				// Prefills the visible field with the name loaded from preferences.
				nameField[1].setText(AdvRun.heroineName);
				textParams [1].setMargins(nameFieldLeft,NAME_FIELD_TOP_PX, 0, 0);
			}
			rootLayout.addView(nameField[index], textParams[index]);
		}
		
		byte[] [] newTWButtonData= new byte [buttonCount * 2][];
		int bnTop =0;
		logMessage("newgame", "st1");

		// ボタン画像を読み込みます
		for (index = 0; index < (buttonCount * 2); index++) {
			logMessage("newgame", "st1:"+index);

			// A missing image file shows the load-failure dialog and returns before any image
			// button is made, which is why onDestroy checks each array slot for null.
			newTWButtonData[index] = GameFileStore.readFile(NEWTW_BUTTON_IMAGES[index]);
    		if (newTWButtonData[index] == null) {
    			logMessage("newgame", "st3");
    			showDialog(106001);
    			return;
    		}
    		buttons[index] = BitmapFactory.decodeByteArray(newTWButtonData[index], 0, newTWButtonData[index].length);
		}
		logMessage("newgame", "st2");

		// Every image button takes its size from the first bitmap, scaled by the screen ratio.
		int nameButtonWidth = ((int)(buttons[0].getWidth()*screenRatio));
		int nameButtonHeight = ((int)(buttons[0].getHeight()*screenRatio));
		// MARGIN_NONE is zero, so buttons are stacked exactly one button height apart.
		float BUTTON_INDENT = (nameButtonHeight - MARGIN_NONE * screenRatio);
		for (index = 0; index < buttonCount; index++) {
			logMessage("newgame", "st2:"+index);

			bnParams[index] = new LayoutParams(nameButtonWidth, nameButtonHeight);
			bnTop = (int) (BUTTON_TOP_PX + index * BUTTON_INDENT);
			bnParams[index].setMargins(BUTTON_LEFT_PX, bnTop, 0, 0);

			buttonLayout[index] = new ImageButton(getApplicationContext());
			// onTouch subtracts 1 from this id to find the button's array index.
			buttonLayout[index].setId(index + 1);
			buttonLayout[index].setVisibility(View.VISIBLE);
			buttonLayout[index].setImageBitmap(buttons[index]);
			buttonLayout[index].setBackgroundColor(Color.TRANSPARENT);
			buttonLayout[index].setOnTouchListener(this);
		
			buttonLayout[index].setScaleType(ScaleType.CENTER_CROP);

			rootLayout.addView(buttonLayout[index], bnParams[index]);
		}
		logMessage("newgame", "st4");
		// 最初のボタンにフォーカスを設定します
		buttonLayout[0].setFocusableInTouchMode(true);
		// Only the first button has this listener, so the keyboard is hidden when it gains focus.
		buttonLayout[0].setOnFocusChangeListener(this);
		// Requesting focus here keeps the name field from taking initial focus and raising the
		// keyboard.
		buttonLayout[0].requestFocus();
		
		if (!isPrologueDownloaded){
			// INVISIBLE keeps the button's space in the layout while hiding it and making it
			// untouchable.
			buttonLayout[1].setVisibility(View.INVISIBLE);
		}

		// 背景画像を読み込みます
		if (!AdvRun.loadImage(bkgndView, BG_NEWTW_BUTTON_IMAGE)) {
    		// Same failure dialog as a missing button image; the back button is not created in
    		// this case.
    		showDialog(106001);
    		return;
    	}

		// 戻るボタン用のレイアウトを追加します
		LayoutParams btnLayoutParams;
		btnLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout btnLayout = new RelativeLayout(appContext);
		rootLayout.addView(btnLayout, btnLayoutParams);


		// 前に戻るボタンを配置します
		Button backBtn = new Button(appContext);
		backBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
		backBtn.setText("戻る");
		backBtn.setOnClickListener(new NewGameCloseListener(this));
		btnLayout.addView(backBtn);

	    
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// showDialog caches each dialog by id after its first creation, so onTouch removes 106005
		// and 106006 before reuse to have their text rebuilt here.
		switch (id) {
    	case 106001 :
    		dialog = new NewGameCancelListener(this,"ファイルが読み込めません。\n設定画面より「ファイル管理⇒更新チェック」を行なって下さい。","OK").createDialog(this);
    		break;
    	case 106002 : //名前の入力に全角文字が使われているか
    		dialog = new NewGameBlankListener(this).createDialog(this, "未入力及び半角文字とスペースは名前に使用できません", "はい", null, false);
    		break;
    	case 106003 : //禁止ワードの判定
    		dialog = new NewGameBlankListener(this).createDialog(this, "この名前は使用できません", "はい", null, false);
    		break;
    	case 106004 :
    		dialog = new NewGameActivityHolder(this).createDialog(this, "UnknownError", errorMessage, "OK", null, false);
    		break;
    	case 106005 : // 名前が5文字を超える
    		// Lists which fields are over five characters, joined by a separator when both are.
    		String messageString = "";
    		if (nameField[0].length() > 5) {
    			messageString += "苗字は5文字まで";
    		}
    		if (nameField[1].length() > 5) {
    			if (messageString.length() > 0) {
    				messageString += "、";
    			}
    			messageString += "名前は5文字まで";
    		}
    		
    		messageString += "\nしか表示されませんがよろしいですか？";
    		dialog = new PlayerNameConfirmListener(this,messageString, "はい", "いいえ").createDialog(this);
    		break;
    	case 106006 : //氏名の確認
    		// Reads AdvRun.heroineName, which onTouch sets just before asking for this dialog.
    		String NAMEcommMSG = "氏名は『"+ AdvRun.heroineName +"＝オースティン』でよろしいですか？";
    		dialog = new SaveNameListener(this,NAMEcommMSG, "はい", "いいえ").createDialog(this);
    		break;
    	case 106007 : // セーブデータがない
    		dialog = new NewGameActivityHolder(this).createDialog(this, "セーブデータが見つかりません。", "OK", null, false);
    		break;
    	case 106101:
    		dialog = new NewGameToPurchaseAction(this, "前編（￥525）の購入が必要となります。\n購入しますか？", "はい","いいえ").createDialog(this, false);
    		break;
    	case 106102: // 前編のダウンロード確認ダイアログ
    		dialog = new NewGameStartListener(this,
    				"ゲームを始めるには前編のダウンロードが必要となります。\n" + 
    				"このままダウンロードを開始しますか？\n" +
    				"※注意※\n" +
    				"こちらのデータにつきましては、ボイスデータ量が大きいため\n" +
    				"ダウンロードが完了するまでに長時間かかる場合がございます。\n" +
    				"ご注意ください。", "はい", "いいえ").createDialog(this, false);
    		break;
		default :
	        dialog = super.onCreateDialog(id);
			break;
		}
		
        return dialog;
    }
	
	// アクティビティが破棄される前に呼び出されます
	@Override
    public void onDestroy() {
    	// イメージボタンをクリアします
    	for (int index = 0; index < buttonCount; index++) {
    		// Slots can be null when onCreate returned early after a failed image load.
    		if (buttonLayout != null && buttonLayout[index] != null) {
    			buttonLayout[index].setImageDrawable(null);
    			buttonLayout[index].setOnTouchListener(null);
    			buttonLayout[index].setOnFocusChangeListener(null);
    			buttonLayout[index] = null;    			
    		}
    	}
    	// テキストボックスをクリアします
    	for (int index = 0; index < 2; index++) {
    		if (nameField != null && nameField[index] != null) {
    			nameField[index].setText(null);
    			nameField[index] = null;    			
    		}
    	}
    	// ビューを削除し、親クラスのイベントを呼び出します
    	rootLayout.removeAllViews();
    	
    	super.onDestroy();
    }

	/**
	 * フォーカスが変化したイベント
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
    	// 画面がフォーカスを得た場合、キーボードを消去します
    	if (hasFocus) {
	        // Hides the soft keyboard attached to the window of the view that just gained focus.
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    	}
	}
	
	// アクティビティの実行が停止された時に呼び出されます
	@Override
    public void onPause() {
    	super.onPause();

    	// Leaving the foreground always ends this screen rather than resuming it later.
    	if (!isFinishing()) {
        	finish();
    	}
    	
    	launchingGame = false;
    }

	
	/**
	 * タッチリスナー
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Stays false, telling the caller the touch was not consumed, unless the save data loads.
		boolean rc = false;
		byte[] saveData;

		// 押されたボタンを記憶します
		for (int index = 0; index < buttonCount; index++) {
			// Views other than the image buttons leave pressedButton at its last value.
			if (v == buttonLayout[index]) {
				pressedButton = index;
			}
		}
		// どちらのボタンが押されたかによって処理を分けています
		switch (pressedButton) {
		case 0:
			// The first byte is set to the pressed button's index before the array is passed to
			// AdvRun.loadSaveData.
			saveData = new byte [896+1];
			saveData[0] = 0;
			break;
		case 1:
			saveData = new byte [896+1];
			saveData[0] = 1;
			break;
		default:
			return rc;
		}
		// セーブデータを読み込めた場合のみ処理します
	    if (AdvRun.loadSaveData(saveData)) {
	    	// Inverts the id assignment of index + 1 in onCreate.
	    	int vid = v.getId() - 1;
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				buttonLayout[pressedButton].setImageBitmap(buttons[pressedButton + 2]);
				// Bounds are recorded in parent coordinates so ACTION_MOVE can tell whether the
				// finger left the button.
				touchTop = buttonLayout[vid].getTop();
				touchBottom = buttonLayout[vid].getBottom();
				touchLeft = buttonLayout[vid].getLeft();
				touchRight = buttonLayout[vid].getRight();
				break;
			case MotionEvent.ACTION_UP:
				// Discards cached copies so the next showDialog rebuilds these with the current
				// name.
				removeDialog(106005);
				removeDialog(106006);
	    		if (cancelledTouch == 1) {
	        		cancelledTouch = 0;
	                // The cancelled press is swallowed and the flag cleared, so the next press
	                // works again.
	                return rc;
	    		}
				buttonLayout[pressedButton].setImageBitmap(buttons[pressedButton]);
				// An invalid name opens the input-rule dialog and skips the ban list and length
				// checks.
				if (isValidName(nameField[1].getText().toString())==false) {
					showDialog(106002);
					break;
				}
				String buf = null ;
				bannedNameCount = 0;
				int startPosition = 0 ;
				int commaPosition = 0 ;
				int lastcommaPosition = 0 ;
				// Slot 0 holds -1 and each later slot holds a comma position or the text length,
				// so name i lies between slots i-1 and i.
				int [] commPositions = new int [999];

				try {
					byte[] nameCheckFile = GameFileStore.readFile("nameban.txt");

					if (nameCheckFile != null) {
						// Decoded as UTF-8, the same encoding isValidName uses when checking the
						// name.
						buf = new String(nameCheckFile, "UTF-8");
						// Slot 0 is seeded with -1, the position before the first name, and each later
						// slot holds the next comma, or the end of the text after the last name; the
						// loop stops once startPosition passes the end.
						commPositions[bannedNameCount] = -1;
						bannedNameCount++;
						
						// カンマ区切りの禁止ワードの位置を取得します
						while (startPosition < buf.length()) {
						    commaPosition = buf.indexOf(",", startPosition);
						    if (commaPosition < 0) {
						    	commaPosition = buf.length();
						    }

						    commPositions[bannedNameCount] = commaPosition;
					    	if (commaPosition != 0 && commaPosition == lastcommaPosition) {
					    		commaPosition = buf.length();
					    	} else {
					    	    bannedNameCount++;
						    }
						    lastcommaPosition = commaPosition;
						    startPosition = commaPosition + 1;
						}

						// For "ab,cd" the positions are -1, 2 and 5, giving a count of 3 and the
						// names "", "ab" and "cd".
						bannedNames = new String[bannedNameCount];
					    bannedNames[0] = "";
					    
					    for (int i = 1; i < bannedNameCount; i++) {
						    // A trailing comma adds no empty entry because the loop stops when
						    // startPosition reaches the end.
						    bannedNames[i] = buf.substring(commPositions[i-1]+1, commPositions[i]);
						}
					} else {
						showDialog(106001);
					}
				} catch (Exception ex) {
					errorMessage = ex.toString();
					showDialog(106004);
				}

				// Stays null when the file never loaded, so no name check or confirmation dialog
				// follows in that case.
				if (bannedNames != null) {
					boolean avoidName = false;
					for (int i = 0; i < bannedNameCount; ++i) {
						// Only an exact, case-sensitive match of the whole name counts.
						if (bannedNames[i].equals(nameField[1].getText().toString())) {
							// A banned name is cleared from the field before the dialog appears.
							nameField[1].setText("");
							avoidName = true;
						}
					}
					if (avoidName) {
						showDialog(106003);
					} else {
						// Names over five characters first ask for confirmation; heroineName is
						// not changed on this path.
						if (nameField[0].length() > 5 || nameField[1].length() > 5) {
							showDialog(106005);
						} else {
							// Stored before showDialog so the confirmation dialog quotes the new
							// name.
							AdvRun.heroineName = nameField[1].getText().toString();
							showDialog(106006);
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// getX and getY are relative to the view, so adding its left and top gives the
				// same parent coordinates as the saved bounds.
				float x = e.getX() + buttonLayout[vid].getLeft();
				float y = e.getY() + buttonLayout[vid].getTop();
				if (x > touchRight || x < touchLeft || y > touchBottom || y < touchTop) {
					// Once cancelled, the press stays cancelled even if the finger returns inside
					// the bounds.
					cancelledTouch = 1;
					buttonLayout[pressedButton].setImageBitmap(buttons[pressedButton]);
				}
				break;
			}
			rc = true;
		}
		// False for touches on other views or when loading the save data failed.
		return rc;
	}
}
