package jp.co.alnovio.isw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.ItemEntry;
import jp.co.alnovio.common.OHActivity;

/**
 * This activity is the touch listener for every clickable button, because createImageView
 * registers it, so one onTouch handles all ten buttons.
 */
public class TitleActivity extends OHActivity implements android.view.View.OnTouchListener
{
	private final int zeroA = 0;
	private final int oneA = 1;
	private final int zeroB = 0;
	private final int oneB = 1;
	private final int two = 2;
	private final int three = 3;
	private final int four = 4;
	private final int five = 5;
	private final int six = 6;
	private final int seven = 7;
	private final int eight = 8;
	private final int nine = 9;
	private final int ten = 10;
	private final int negativeOne = -1;
	private final int negativeTwo = -2;
	/**
	 * Read once, when the activity instance is built, so GameFileStore.screenScale must already be
	 * set then; every pixel size below is multiplied by it.
	 */
	private final float scale = GameFileStore.screenScale;


	private final String backgroundImageName = "stmbg001.jpg";
	private final String copyrightImageName = "stmcp.png";
	/**
	 * Per button these give the normal, pressed and no-save images, with %03d taking the 1-based
	 * button number: index 0 loads "stmbt001.png" and "stmbt001n.png". Only index 1 also loads the
	 * third form, "stmbt002x.png".
	 */
	private final String[] buttonImageFormats = {"stmbt%03d.png", "stmbt%03dn.png", "stmbt%03dx.png"};
	static final Uri howToPlayUri = Uri.parse("http://game-portal.example/howtoplay/");
	static final Uri moreGamesUri = Uri.parse("http://game-portal.example/moregames/");
	static final Uri tweetUri = Uri.parse("https://twitter.com/intent/tweet?text=%E5%A5%B3%E6%80%A7%E5%90%91%E3%81%91%E6%81%8B%E6%84%9BAVG%E3%82%A2%E3%83%97%E3%83%AA%E3%80%8EVinculum%20Hearts%20%EF%BD%9E%E3%82%A2%E3%82%A4%E3%83%AA%E3%82%B9%E9%AD%94%E6%B3%95%E5%AD%A6%E5%9C%92%EF%BD%9E%E3%80%8F%E3%82%92%E4%B8%80%E7%B7%92%E3%81%AB%E6%A5%BD%E3%81%97%E3%82%82%E3%81%86%EF%BC%81%20http%3A%2F%2Fgame-portal.example%2F%20%23ISW%20%23%E3%82%A6%E3%82%A3%E3%83%B3%E3%83%8F%E3%83%BC");
	static final Uri homeUri = Uri.parse("http://game-portal.example/");
	static final Uri contactUri = Uri.parse("http://game-portal.example/contact/");
	static final Uri schemeUri = Uri.parse("http://");

	static final Uri schemeUri2 = Uri.parse("http://");


	/**
	 * Milliseconds between a finished tap and the TitleMenuRunnable running.
	 */
	private final int delayMs = 200;
	private final int buttonCount = 10;

	private final int fieldNarrowWidth = 86;
	private final int fieldWideWidth = 538;
	private int titleTop = 0;
	private int bottomBarHeight = 0;
	private final int wideTop = 360;
	private final int zeroC = 0;
	private int layoutXOffset = 0;
	private int layoutYOffset = 0;
	private final int zeroD = 0;
	private final int copyrightTop = 184;
	private int marginLeft = 0;
	private int marginTop = 0;
	private final int logoWidth = 785;
	private final int logoHeight = 470;

	private float titleTextSize;
	private float subTextSize;

	private float buttonTop;
	private float buttonBottom;
	private float buttonLeft;
	private float buttonRight;

	private int offsetA = 0;
	private int offsetB = 0;
	private final String termsLabel = "利用規約";
	private final String kanaLabel = "\uff71\uff8c\uff9f\uff98\uff79\uff70\uff7c\uff6e\uff9d\uff65\uff8c\uff9f\uff97\uff72\uff8a\uff9e\uff7c\uff70\uff8e\uff9f\uff98\uff7c\uff70";
	/**
	 * Index of the button touched last; onTouch sets it and onResume puts that button back to its
	 * normal image.
	 */
	int selectedIndex = 0;

	/**
	 * Column of buttonBitmaps[1] that holds the image shown while no save file exists.
	 */
	private final int noSaveImage = 2;
	private final int threeA = 3;
	private final int zeroE = 0;
	private final int oneC = 1;
	private final int twoC = 2;
	/**
	 * Indexed [button][state]: state 0 is normal and 1 is pressed, and button 1 alone has state 2
	 * for no save; sized to match buttonCount.
	 */
	Bitmap[][] buttonBitmaps =  new Bitmap[10][];
	ImageView[] buttonViews = new ImageView[10];
	private ImageView backgroundView;
	/**
	 * Set to 1 when the finger slides off the button during a press, so ACTION_UP cancels instead
	 * of firing; it is reset to 0 on that release and in onResume.
	 */
	private int pressState;
	/**
	 * False from creation until onResume, and again after a finished tap; while false, onTouch
	 * returns false and dispatchKeyEvent ignores keys.
	 */
	boolean inputEnabled;
	private final int textColor = Color.WHITE;
	private final int shadowColor = Color.BLACK;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		logMessage("title", "onCreate");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires requestWindowFeature before setContentView, which comes further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setCurrentActivity(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		hasSaveData = (GameFileStore.listSaveFiles().length > 0);

		AdvRun.voiceEnabled = prefs.getBoolean("voice", true);
		AdvRun.seEnabled = prefs.getBoolean("sound", true);
		AdvRun.bgmEnabled = prefs.getBoolean("music", true);
		AdvRun.exiting = prefs.getBoolean("talkauto", false);
		AdvRun.skipMode = prefs.getInt("talkskip", 0);
		AdvRun.textSpeed = prefs.getInt("talkspeed", 60);
		AdvRun.autoSave = prefs.getInt("autosave", 1);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float textScale = metrics.scaledDensity;
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Half of how far the 1280-unit design width, once scaled, exceeds the screen. At scale
		// 1.0 on a 1200 px screen this is (1280 - 1200) / 2 = 40; it is negative on a wider
		// screen.
		float widthMargin = (1280 * scale - screenWidth) / 2;
		// setTextSize takes sp, so the scaled design size is divided by scaledDensity: at scale
		// 1.5 and scaledDensity 2, 28 * 1.5 / 2 = 21 sp, which is drawn at 42 px.
		titleTextSize = 28 * scale / textScale;
		subTextSize = 22 * scale / textScale;

		titleTop = (int)(1108 * scale);
		bottomBarHeight = (int)(182 * scale);
		// With scale 1 and widthMargin 40 this gives 360 - 40 = 320, and marginLeft below becomes
		// -40; marginTop is 184 * scale.
		layoutXOffset = (int)(wideTop * scale - widthMargin);
		layoutYOffset = (int)(zeroC * scale);
		marginLeft = (int)(zeroD * scale - widthMargin);
		marginTop = (int)(copyrightTop * scale);

		RelativeLayout root = new RelativeLayout(getApplicationContext());
		setContentView(root);

		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		backgroundView = new ImageView(getApplicationContext());
		backgroundView.setScaleType(ScaleType.CENTER_CROP);
		root.addView(backgroundView, rootParams);

		Bitmap copyrightBitmap = loadBitmap(copyrightImageName);
		ImageView copyrightView = createImageView(copyrightBitmap, false);
		int[] copySize = scaledSize(copyrightBitmap);

		RelativeLayout.LayoutParams copyParams = new RelativeLayout.LayoutParams(copySize[0], copySize[1]);
		copyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		copyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		root.addView(copyrightView, copyParams);

		for(int i = 0; i < buttonCount; i++)
		{
			// Only button index 1 loads the extra no-save image.
			int stateCount = (i == 1) ? 3 : 2;
			buttonBitmaps[i] = new Bitmap[stateCount];

			for(int j = 0; j < stateCount; j++)
			{
				buttonBitmaps[i][j] = loadBitmap(String.format(buttonImageFormats[j], i + oneA));
			}

			// Button 1 starts on its no-save image when onCreate found no save file; every other
			// button starts on its normal image.
			int startState = (i == 1 && !hasSaveData) ? 2 : 0;
			buttonViews[i] = createImageView(buttonBitmaps[i][startState], true);
			// View ids are index + 1, so 1 to 10. onTouch subtracts 1 to get the index back, and
			// the RIGHT_OF rules below find neighbours by these ids.
			buttonViews[i].setId(i + oneA);
		}

		// Bottom row, centred and 182 * scale high, holding buttons 0 to 4 chained left to right.
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, bottomBarHeight);
		topParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		RelativeLayout topLayout = new RelativeLayout(getApplicationContext());

		root.addView(topLayout, topParams);

		RelativeLayout.LayoutParams btn0Params = createLayoutParams(buttonBitmaps[0][0]);
		topLayout.addView(buttonViews[zeroA], btn0Params);

		// Button 1's slot is sized from its no-save bitmap whichever image it is showing.
		RelativeLayout.LayoutParams btn1Params = createLayoutParams(buttonBitmaps[oneA][noSaveImage]);
		// getId() - 1 is the previous button's id: 2 - 1 = 1, which is button 0.
		btn1Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[oneA].getId() - oneA);
		topLayout.addView(buttonViews[oneA], btn1Params);

		RelativeLayout.LayoutParams btn2Params = createLayoutParams(buttonBitmaps[twoC][zeroE]);
		btn2Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[twoC].getId() - oneA);
		topLayout.addView(buttonViews[twoC], btn2Params);

		RelativeLayout.LayoutParams btn3Params = createLayoutParams(buttonBitmaps[three][0]);
		btn3Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[three].getId() - oneA);
		topLayout.addView(buttonViews[three], btn3Params);

		RelativeLayout.LayoutParams btn4Params = createLayoutParams(buttonBitmaps[four][0]);
		btn4Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[four].getId() - oneA);
		topLayout.addView(buttonViews[four], btn4Params);

		// Second row, centred and with no vertical rule, so it sits at the top of the root. Its
		// chain gives the order 6, 7, 5, 9.
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout bottomLayout = new RelativeLayout(getApplicationContext());

		root.addView(bottomLayout, bottomParams);

		RelativeLayout.LayoutParams btn5Params = createLayoutParams(buttonBitmaps[five][0]);
		// buttonViews[7].getId() is 8, so button 5 sits right of button 7.
		btn5Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[seven].getId());
		bottomLayout.addView(buttonViews[five], btn5Params);

		RelativeLayout.LayoutParams btn6Params = createLayoutParams(buttonBitmaps[six][0]);
		bottomLayout.addView(buttonViews[six], btn6Params);

		RelativeLayout.LayoutParams btn7Params = createLayoutParams(buttonBitmaps[seven][0]);
		btn7Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[seven].getId() - oneA);
		bottomLayout.addView(buttonViews[seven], btn7Params);

		// Button 8 is placed in the root itself, not in a row, centred and shifted by marginLeft
		// and marginTop.
		RelativeLayout.LayoutParams btn8Params = createLayoutParams(buttonBitmaps[eight][0]);
		btn8Params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btn8Params.setMargins(marginLeft, marginTop, 0, 0);
		root.addView(buttonViews[eight], btn8Params);

		RelativeLayout.LayoutParams btn9Params = createLayoutParams(buttonBitmaps[nine][0]);
		// buttonViews[5].getId() is 6, so button 9 sits right of button 5.
		btn9Params.addRule(RelativeLayout.RIGHT_OF, buttonViews[five].getId());
		bottomLayout.addView(buttonViews[nine], btn9Params);

		RelativeLayout.LayoutParams versionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		versionParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		versionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		TextView versionText = new TextView(getApplicationContext());
		// Id 100 lies outside the buttons' range of 1 to 10.
		versionText.setId(100);
		versionText.setTextSize(titleTextSize);
		versionText.setPadding((int)(scale * 10), 0, 0, 0);
		versionText.setTextColor(Color.WHITE);
		versionText.setShadowLayer(2.1f, 0, 0, shadowColor);

		PackageManager packageManager = getApplicationContext().getPackageManager();
		try
		{
			// If package info can't be read, the label shows a fixed error text instead.
			PackageInfo packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
			String version = packageInfo.versionName;
			versionText.setText("ver." + version);
		}
		catch(Exception e)
		{
			versionText.setText("バージョンが取得エラー");
		}

		root.addView(versionText, versionParams);
		try
		{
			// Running out of memory while decoding shows dialog 109001; onStart decodes the same
			// image again.
			AdvRun.decodeImage(backgroundView, backgroundImageName);
		}
		catch(OutOfMemoryError e)
		{
			showDialog(109001);
		}

		GameFileStore.parseScriptTables();
	}

	/**
	 * Shows dialog 109002 when the file cannot be read and returns an empty 1 x 1 bitmap, so the
	 * screen is still built under the dialog.
	 */
	private Bitmap loadBitmap(String imageName)
	{
		Bitmap bitmap = null;
		byte[] data = GameFileStore.readFile(imageName);
		if(data == null)
		{
			logMessage("title.onCreate", "dlg=" + oneA);
			showDialog(109002);
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		else
		{
			// decodeByteArray returns null for bytes it can't decode; the helpers below pass that
			// null on.
			bitmap = BitmapFactory.decodeByteArray(data, zeroA, data.length);
		}

		return bitmap;
	}

	/**
	 * Returns null for a null bitmap; a clickable view gets this activity as its touch listener.
	 */
	private ImageView createImageView(Bitmap bitmap, boolean clickable)
	{
		ImageView imageView = null;
		if(bitmap != null)
		{
			imageView = new ImageView(getApplicationContext());
			imageView.setImageBitmap(bitmap);
			if(clickable)
			{
				imageView.setOnTouchListener(this);
			}

			imageView.setScaleType(ScaleType.CENTER_CROP);
		}

		return imageView;
	}

	/**
	 * The view's size is the bitmap's pixel size times scale: a 200 x 80 image at scale 1.5 gives
	 * 300 x 120.
	 */
	private RelativeLayout.LayoutParams createLayoutParams(Bitmap bitmap)
	{
		RelativeLayout.LayoutParams layoutParams = null;
		if(bitmap != null)
		{
			int[] size = scaledSize(bitmap);
			layoutParams = new RelativeLayout.LayoutParams(size[zeroA], size[oneA]);
		}

		return layoutParams;
	}

	private int[] scaledSize(Bitmap bitmap)
	{
		int[] size = null;
		if(bitmap != null)
		{
			// The cast truncates, so 201 px at scale 1.5 (301.5) becomes 301.
			size = new int[] {(int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale)};
		}

		return size;
	}

	/**
	 * True when GameFileStore lists at least one save file; set in onCreate and refreshed in
	 * onResume.
	 */
	public boolean hasSaveData = false;

	/**
	 * Re-enables the input that a tap turned off, for actions that leave the title showing.
	 */
	void enableInput()
	{
		inputEnabled = true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean result = true;
		// Finds the index by comparing view identity; if v is no button, selectedIndex keeps its
		// old value.
		for(int i = zeroA; i < buttonCount; i++)
		{
			if(v == buttonViews[i])
			{
				selectedIndex = i;
			}
		}

		if(inputEnabled)
		{
			// Ids 1 to 10 map back to indexes 0 to 9.
			int id = v.getId() - oneA;
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// Stores the button's bounds in parent coordinates, which the ACTION_MOVE
					// check below uses.
					buttonTop = buttonViews[id].getTop();
					buttonBottom = buttonViews[id].getBottom();
					buttonLeft = buttonViews[id].getLeft();
					buttonRight = buttonViews[id].getRight();
					// Button 1 keeps its no-save image while pressed; any other button shows its
					// pressed image.
					if(selectedIndex == oneA && !hasSaveData)
					{
						buttonViews[oneA].setImageBitmap(buttonBitmaps[oneA][noSaveImage]);
					}
					else
					{
						buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][oneA]);
					}

					break;
				case MotionEvent.ACTION_UP:
					// A press that slid off is cancelled here; otherwise the runnable is posted on
					// this thread's looper and input is turned off, so later taps are ignored
					// until enableInput or onResume.
					if(pressState == oneA)
					{
						pressState = zeroA;
						buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][zeroA]);
					}
					else
					{
						new Handler().postDelayed(new TitleMenuRunnable(this), delayMs);
						inputEnabled = false;
					}

					break;
				case MotionEvent.ACTION_MOVE:
					if(selectedIndex == oneA && !hasSaveData)
					{
						buttonViews[oneA].setImageBitmap(buttonBitmaps[oneA][noSaveImage]);
						// Returning false here stops the move check for button 1 while no save
						// exists.
						return false;
					}

					// Event coordinates are relative to the view; adding its left and top gives
					// parent coordinates. For a button at left 100, a touch at x = -5 gives 95 <
					// 100, which cancels the press.
					float x = event.getX() + buttonViews[id].getLeft();
					float y = event.getY() + buttonViews[id].getTop();

					// Finger left the button bounds: cancel the press
					if(x > buttonRight || x < buttonLeft || y > buttonBottom || y < buttonTop)
					{
						pressState = oneA;
						buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][zeroA]);
					}

					break;
			}
		}
		else
		{
			result = false;
		}

		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// super is never called and false is always returned, so the only key handling here is the
		// back-key release below.
		if(inputEnabled)
		{
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			switch(action)
			{
				case KeyEvent.ACTION_DOWN:
					break;
				case KeyEvent.ACTION_UP:
					switch(keyCode)
					{
						// On back release the result is set to RESULT_OK, the task moves to the
						// background and the title finishes.
						case KeyEvent.KEYCODE_BACK:
							setResult(Activity.RESULT_OK);
							moveTaskToBack(true);
							finish();
							break;
						default:
							break;
					}
					break;
			}
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		// Android calls this on the first showDialog for an id and then reuses that dialog. Each
		// case builds its dialog through an action object's createDialog; only 109002 passes the
		// extra true argument, and unknown ids go to super.
		switch(id)
		{
		case 109002:
			dlg = new TitleUpdateAction(this, "画像が読み込めません。\n更新チェックを行ないますがよろしいですか？", "はい", "いいえ").createDialog(this, true);
			break;
		case 109003:
			dlg = new TitleRestartUpdateAction(this, "ゲームを進めるには章のダウンロードが必要となります。\nこのままダウンロードを開始しますか？\n※注意※\nこちらのデータにつきましては、ボイスデータ量が大きいため\nダウンロードが完了するまでに長時間かかる場合がございます。\nご注意ください。", "はい", "いいえ").createDialog(this);
			break;
		case 109004:
			dlg = new TitleNoOpAction(this, "プロローグプレイ後、選択可能になります。", "OK").createDialog(this);
			break;
		case 109001:
			dlg = new TitleExitAction(this, "メモリーが不足しています。\n設定：アプリケーションの管理よりアプリを終了し、再起動してみて下さい。", "OK", "直ちに強制終了").createDialog(this);
			break;
		case 300000:
			dlg = new TitleEmptyAction(this, "ダミー", "OK").createDialog(this);
			break;
		case 105004:
			dlg = new TitleImageAction(this, "お問い合わせフォームへ接続しますか。", "はい", "いいえ").createDialog(this);
			break;
		case 105005:
			dlg = new TitleHideImageAction(this, "現在、キャンペーンを行っておりません。", "OK").createDialog(this);
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}

		return dlg;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		// No menu is shown here: each time the menu is prepared, AdvRun.mode becomes 40 and the
		// Option activity starts; onResume sets the mode back to 0.
		AdvRun.mode = 40;
		Intent intent = new Intent(getApplicationContext(), Option.class);
		startActivity(intent);
		return result;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AdvRun.mode = zeroA;
		inputEnabled = true;
		// A save may have been written since onCreate: the back key returns to this same title.
		hasSaveData = (GameFileStore.listSaveFiles().length > 0);
		buttonViews[oneA].setImageBitmap(buttonBitmaps[oneA][hasSaveData ? zeroA : noSaveImage]);
		if(pressState != zeroA)
		{
			pressState = zeroA;
		}
		// The null check covers arrays that onDestroy has cleared.
		if(selectedIndex < buttonCount)
		{
			if(buttonViews[selectedIndex] == null || buttonBitmaps[selectedIndex] == null)
			{
				return;
			}
			// Puts the last pressed button back to its normal image, then puts button 1 back on
			// its no-save image if no save exists.
			buttonViews[selectedIndex].setImageBitmap(buttonBitmaps[selectedIndex][0]);
			if(selectedIndex == oneA && !hasSaveData)
			{
				buttonViews[oneA].setImageBitmap(buttonBitmaps[oneA][noSaveImage]);
			}
		}


		if(AdvRun.bgmEnabled)
		{
			GameFileStore.playBgm("bgm01.ogg", true);
		}
		if(AdvRun.voiceEnabled)
		{
			ArrayList<String> voiceFiles = new ArrayList<String>();
			for(int i = zeroA; i < GameFileStore.group.length; i++)
			{
				ItemEntry[] group = GameFileStore.group[i];
				for(int j = zeroA; j < group.length; j++)
				{
					// Entries count when (id - 40000) % 100 is below 5 and isUnlocked returns 1:
					// id 40203 gives 3 and counts, 40207 gives 7 and doesn't. Java's remainder
					// keeps the sign, so an id below 40000 such as 39990 gives -10 and also
					// passes.
					int offset = (group[j].id - 40000) % 100;
					if(offset < 5 && GameFileStore.isUnlocked(group[j].id) == oneA)
					{
						voiceFiles.add(group[j].file);
					}
				}
			}

			if(voiceFiles.size() > 0)
			{
				Random rnd = new Random();
				// Picks one entry uniformly at random; when the list is empty, no voice plays.
				String voiceFile = voiceFiles.get(rnd.nextInt(voiceFiles.size()));
				GameFileStore.playVoice(voiceFile);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The volume keys control the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		try
		{
			// On first launch this decode runs right after the one in onCreate; running out of
			// memory shows dialog 109001.
			AdvRun.decodeImage(backgroundView, backgroundImageName);
		}
		catch(OutOfMemoryError e)
		{
			showDialog(109001);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Passing null stops the music loop and the voice.
		GameFileStore.playBgmLoop(null);
		GameFileStore.playVoice(null);
	}

	@Override
	public void onDestroy()
	{
		logMessage("title", "onDestroy");
		// Clears image drawables and drops references to the views and bitmaps so they can be
		// collected; the bitmaps are not recycled.
		if(backgroundView != null)
		{
			backgroundView.setImageDrawable(null);
		}
		backgroundView = null;
		if(buttonViews != null)
		{
			for(int i = zeroA; i < buttonCount; i++)
			{
				if(buttonViews[i] != null)
				{
					buttonViews[i].setImageDrawable(null);
				}
				buttonViews[i] = null;
				if(buttonBitmaps[i] != null)
				{
					for(int j = zeroB; j < buttonBitmaps[i].length; j++)
					{
						if(buttonBitmaps[i][j] != null)
						{
							buttonBitmaps[i][j] = null;
						}
					}
					buttonBitmaps[i] = null;
				}
			}

			buttonViews = null;
			buttonBitmaps = null;
		}

		// The superclass runs last, after the references are cleared.
		super.onDestroy();
	}

}
