/*
 * Builds a settings screen for sound, auto-advance, text speed and auto-save, entirely in code in
 * onCreate. onCreate reads the current values from static AdvRun fields into selectedIndexes and
 * builds one horizontal RadioGroup per row with the matching button checked. It then lays labels
 * and five bottom buttons around the groups. onCheckedChanged writes each change back to AdvRun
 * and commits it to the default SharedPreferences, and handleAction runs the bottom buttons.
 * returnedByUser records whether the user left on purpose; onPause uses it to decide how much
 * sound to stop and whether to reset AdvRun.mode, then finishes the screen if it is not already
 * finishing.
 */
package jp.co.alnovio.isw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.alnovio.common.FileAdmin;
import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

public class Option extends OHActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * When this is null or cleared, the keep-screen-on change made for auto-advance in
	 * onCheckedChanged is skipped.
	 */
	public static WeakReference activityRef = null;

	/* sizes */
	private float smallTextSize, buttonTextSize, titleTextSize, bodyTextSize;
	private float scale = GameFileStore.screenScale;
	private final int matchParent = LayoutParams.FILL_PARENT;
	private final int wrapContent = LayoutParams.WRAP_CONTENT;
	private final String backgroundImage = "stmbg011.jpg";
	
	/**
	 * The design sizes are for scale 1.0. onCreate multiplies them by GameFileStore.screenScale,
	 * e.g. 90 × 1.5 = 135 px rows.
	 */
	private final float designWidth = 108.0f;
	
	private final int designRowHeight = 90;
	private final int designPanelWidth = 297;
	private final int designLabelWidth = 81;

	// views
	RadioButton[][] radioButtons;
	private RadioGroup[] groups;
	private TextView labels[];
	private Button buttons[];
	private int selectedIndexes[];
	private int columnWidth, rowHeight, panelWidth, labelWidth;
	private int[] radioIds;

	private final String titleText = "設定";
	/**
	 * The order here fixes the group indexes used in onCreate and onCheckedChanged, e.g. index 4
	 * is text speed and index 5 is auto-save.
	 */
	private final String menuLabels[] = new String[] {
			"ＶＯＩＣＥ", "ＳＥ", "ＢＧＭ", "シナリオ自動送り", "文字表示速度", "オートセーブ"
	};
	private final int menuCount = menuLabels.length;
	private final int rowCount = menuCount;
	/**
	 * Filled in onCreate. The length of each row sets how many radio buttons that group gets.
	 */
	private String optionValues[][] = new String[rowCount][];
	private final String[] buttonLabels = new String[] {
			" 戻る ", " セーブ ", " ファイル管理 ", " タイトル ", " アプリ終了 "
	};
	private final int buttonCount = buttonLabels.length;
	/**
	 * The action codes equal the ids onCreate gives the bottom buttons: 14 to 18, in label order.
	 */
	private final int actionBack = 14;
	private final int actionTitle = 17;
	private final int actionSaveData = 15;
	private final int actionFileAdmin = 16;
	private final int actionQuit = 18;
	private final int whiteColor = 0xFFFFFFFF;
	private final int darkColor = 0xFF332819;
	private final int dimColor = 0xFF202020;
	private final int mutedColor = 0xFF666666;
	/**
	 * Group index 3 gives "10300", so that group's radio ids are 10300, 10301 and 10302.
	 */
	private final String idFormat = "10%d00";

	/**
	 * Set to true by the paths that close the screen on the user's request. onPause reads it to
	 * pick its path and then clears it.
	 */
	boolean returnedByUser = false;

	/**
	 * runs the action of a bottom button, then closes this screen
	 */
	void handleAction(int action) {
		// Every case ends in the finish() below. File management does not set returnedByUser, so
		// onPause then takes its full path: AdvRun.mode goes back to 0 and all sounds stop.
		switch (action) {
		case actionBack:
			returnedByUser = true;
			break;
		case actionSaveData:
			returnedByUser = true;
			// SaveDataManager.pageMode is set before the activity starts, so the new screen can
			// read it when it is created.
			SaveDataManager.pageMode = 1;
			startActivity(new Intent(getApplicationContext(), SaveDataManager.class));
			break;
		case actionFileAdmin:
			startActivity(new Intent(getApplicationContext(), FileAdmin.class));
			finish();
			break;
		case actionTitle:
			returnedByUser = true;
			setResult(Activity.RESULT_OK);
			break;
		case actionQuit:
			returnedByUser = true;
			// Quit stops all three sound channels and sends the whole task to the background
			// rather than ending the process.
			setResult(Activity.RESULT_OK);
			GameFileStore.stopBgm();
			GameFileStore.stopVoice();
			GameFileStore.stopSe();
			moveTaskToBack(true);
			break;
		default:
			break;
		}
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opening the options menu closes this screen as a user return instead of showing a menu.
		boolean ret = super.onPrepareOptionsMenu(menu);
		returnedByUser = true;
		finish();
		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// prepare values
		selectedIndexes = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			selectedIndexes[i] = 0;
		}

		// load saved values
		if (!AdvRun.voiceEnabled) { selectedIndexes[0] = 1; }
		if (!AdvRun.seEnabled) { selectedIndexes[1] = 1; }
		if (!AdvRun.bgmEnabled) { selectedIndexes[2] = 1; }
		// skipMode 1 selects the second button and 0 the third. A value of 2, or any other value,
		// keeps the first button, which onCheckedChanged saves as 2.
		if (AdvRun.skipMode == 1) {
			selectedIndexes[3] = 1;
		} else if (AdvRun.skipMode == 0) {
			selectedIndexes[3] = 2;
		}
		// textSpeed 60 selects button 1, 1 selects button 2 and 0 selects button 3. 400, or any
		// other value, keeps button 0, which onCheckedChanged saves as 400.
		if (AdvRun.textSpeed == 60) {
			selectedIndexes[4] = 1;
		} else if (AdvRun.textSpeed == 1) {
			selectedIndexes[4] = 2;
		} else if (AdvRun.textSpeed == 0) {
			selectedIndexes[4] = 3;
		}
		if (AdvRun.autoSave == 1) { selectedIndexes[5] = 1; }
		optionValues[3] = new String[] {"全て", "既読", "OFF"};
		// The three sound groups share one array with ON first and OFF second, matching the index
		// 1 set above when a channel is disabled.
		optionValues[1] = optionValues[2] = optionValues[0] = new String[] {"ON(試聴)", "OFF"};
		optionValues[4] = new String[] {"遅い", "標準", "速い", "一括"};
		optionValues[5] = new String[] {"シーン毎", "中断時のみ"};

		// get display density ratio
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		float textRatio = m.scaledDensity;

		// init font and view sizes
		columnWidth = (int) (designWidth * scale);
		rowHeight = (int) (designRowHeight * scale);
		panelWidth = (int) (designPanelWidth * scale);
		labelWidth = (int) (designLabelWidth * scale);
		// Text sizes are in dip, so they are divided by scaledDensity. With scale 1.5 and
		// scaledDensity 1.5 the title is 42 dip and the radio text 34 dip.
		titleTextSize = 42.0f * scale / textRatio;
		
		bodyTextSize = 38.0f * scale / textRatio;
		smallTextSize = 34.0f * scale / textRatio;
		buttonTextSize = 28.0f * scale / textRatio;

		// setup layout
		RelativeLayout rootLayout = new RelativeLayout(appContext);
		setContentView(rootLayout);

		// set background image
		ImageView backgroundView = new ImageView(appContext);
		AdvRun.loadImage(backgroundView, backgroundImage);
		backgroundView.setScaleType(ScaleType.CENTER_CROP);
		rootLayout.addView(backgroundView, new RelativeLayout.LayoutParams(matchParent, matchParent));

		// container layout
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// For example, 1280 − 162 = 1118 px when scale is 1.5.
		int contentWidth = d.getWidth() - columnWidth;		// minus left menu size
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(contentWidth, matchParent);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout l = new RelativeLayout(appContext);
		rootLayout.addView(l, p);

		// global id declaration
		int id = 1;
		
		// title			
		RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
	    TextView t = new TextView(appContext);
	    t.setId(id);
		t.setText(titleText);
		t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		t.setTextColor(whiteColor);		
		l.addView(t, vp);
		
		vp = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		vp.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout settingLayout = new RelativeLayout(appContext);
		l.addView(settingLayout, vp);
		
		// setup radio buttons
		RelativeLayout.LayoutParams radioParams;
		groups = new RadioGroup[rowCount];
		radioButtons = new RadioButton[rowCount][];
		int itemId, groupIndex, itemIndex = 0, radioCount;
		RelativeLayout.LayoutParams[] groupParams = new RelativeLayout.LayoutParams[rowCount];
		// Four slots per row cover the largest group. radioIds[itemIndex] = itemIndex++ evaluates
		// the index before the increment, so it stores 0, 1, 2 … in order: 15 entries for the
		// 2+2+2+3+4+2 buttons.
		radioIds = new int[rowCount * 4];
		for (groupIndex = 0; groupIndex < rowCount; groupIndex++) {
			groups[groupIndex] = new RadioGroup(appContext);
			// Group ids run from 2 to 7. Each group is placed below id groupIndex + 1, so group 0
			// sits below id 1 and every later group below the one before it.
			groups[groupIndex].setId(groupIndex + 2);
			radioCount = optionValues[groupIndex].length;
			radioButtons[groupIndex] = new RadioButton[radioCount];
			itemId = Integer.parseInt(String.format(idFormat, groupIndex));
			for (int j = 0; j < radioCount; j++) {
				radioButtons[groupIndex][j] = new RadioButton(appContext);
				radioButtons[groupIndex][j].setId(itemId + j);
				radioIds[itemIndex] = itemIndex++;
				radioButtons[groupIndex][j].setText(optionValues[groupIndex][j]);
				radioButtons[groupIndex][j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
				radioButtons[groupIndex][j].setTextColor(darkColor);
				radioParams = new RelativeLayout.LayoutParams(wrapContent, rowHeight);
				groups[groupIndex].addView(radioButtons[groupIndex][j], radioParams);
			}
			// The initial button is checked before the listener is attached, so building the
			// screen does not run onCheckedChanged or rewrite preferences.
			groups[groupIndex].check(radioButtons[groupIndex][selectedIndexes[groupIndex]].getId());
			groups[groupIndex].setOnCheckedChangeListener(this);
			groups[groupIndex].setOrientation(RadioGroup.HORIZONTAL);
			groupParams[groupIndex] = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
			groupParams[groupIndex].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			groupParams[groupIndex].addRule(RelativeLayout.BELOW, groupIndex + 1);
			settingLayout.addView(groups[groupIndex], groupParams[groupIndex]);
			// Only the ON buttons of the three sound groups get a SoundButtonListener.
			if (groupIndex < 3) radioButtons[groupIndex][0].setOnClickListener(new SoundButtonListener(this));
		}

		// setup labels of radio buttons
		int labelIdBase = id + rowCount;
		RelativeLayout.LayoutParams[] labelParams = new RelativeLayout.LayoutParams[menuCount];
		labels = new TextView[menuCount];
		for (int i = 0; i < menuCount; i++) {
			labels[i] = new TextView(appContext);
			labels[i].setId(labelIdBase + 1 + i);
			labels[i].setText(menuLabels[i]);
			labels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, bodyTextSize);
			labels[i].setTextColor(darkColor);
			labels[i].setGravity(Gravity.CENTER);
			labelParams[i] = new RelativeLayout.LayoutParams(wrapContent, rowHeight);
			labelParams[i].addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			if (i == 0) {
				labelParams[i].addRule(RelativeLayout.BELOW, 1);
			} else {
				// For row i this is id i + 1, the RadioGroup of row i − 1. For example, label 3
				// goes below group 2 (id 4), like group 3 does, so each label sits level with its
				// own group.
				labelParams[i].addRule(RelativeLayout.BELOW, labelIdBase + i - rowCount);
			}
			settingLayout.addView(labels[i], labelParams[i]);
		}

		// bottom buttons
		int buttonIdBase = labelIdBase + menuCount;
		RelativeLayout.LayoutParams buttonAreaParams = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		buttonAreaParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout buttonAreaLayout = new RelativeLayout(appContext);
		rootLayout.addView(buttonAreaLayout, buttonAreaParams);
		buttons = new Button[buttonCount];
		RelativeLayout.LayoutParams[] buttonParams = new RelativeLayout.LayoutParams[buttonCount];
		for (int i = 0; i < buttonCount; i++) {
			buttons[i] = new Button(appContext);
			buttons[i].setId(buttonIdBase + 1 + i);
			buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSize);
			buttons[i].setText(buttonLabels[i]);
			buttons[i].setTextColor(dimColor);
			buttons[i].setOnClickListener(new OptionClickListener(this));
			buttonParams[i] = new RelativeLayout.LayoutParams(wrapContent, wrapContent);
			buttonParams[i].addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (i > 0) {
				// Each button after the first is placed to the right of the one before it, whose
				// id is buttonIdBase + i.
				buttonParams[i].addRule(RelativeLayout.RIGHT_OF, buttonIdBase + i);
			}
			buttonAreaLayout.addView(buttons[i], buttonParams[i]);
		}

		// in mode 40 save and title buttons are disabled, otherwise file management is
		if (AdvRun.mode == 40)
		{			
			// setClickable(false) has to follow setOnClickListener, since setting a listener makes
			// the view clickable again. The muted colour marks the button as unavailable.
			buttons[1].setClickable(false);
			buttons[1].setTextColor(mutedColor);
			buttons[3].setClickable(false);
			buttons[3].setTextColor(mutedColor);
		}
		else
		{
			buttons[2].setClickable(false);
			buttons[2].setTextColor(mutedColor);
		}
		
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// VOICE
		if (group == groups[0]) {

			if (radioButtons[0][0].isChecked()) {

				// VOICE on
				AdvRun.voiceEnabled = true;
			} else if (radioButtons[0][1].isChecked()) {

				// VOICE off
				AdvRun.voiceEnabled = false;
				// Turning a sound channel off also stops whatever that channel is playing now.
				GameFileStore.stopVoice();
			}
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefs.putBoolean("voice", AdvRun.voiceEnabled);
			// commit writes the value to storage before returning, so the setting survives even if
			// the process ends right after.
			prefs.commit();
		} else {

			// SE
			if (group == groups[1]) {
				if (radioButtons[1][0].isChecked()) {

					// SE on
					AdvRun.seEnabled = true;
				} else if (radioButtons[1][1].isChecked()) {

					// SE off
					AdvRun.seEnabled = false;
					GameFileStore.stopSe();
				}
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
				prefs.putBoolean("sound", AdvRun.seEnabled);
				prefs.commit();
			} else {

				// BGM
				if (group == groups[2]) {
					if (radioButtons[2][0].isChecked()) {

						// BGM on
						AdvRun.bgmEnabled = true;
					} else if (radioButtons[2][1].isChecked()) {

						// BGM off
						AdvRun.bgmEnabled = false;
						GameFileStore.stopBgm();
					}
					SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
					prefs.putBoolean("music", AdvRun.bgmEnabled);
					prefs.commit();
				}
			}
		}

		// シナリオ自動送り																
		if (group == groups[3]) {
			// Button 0 stores 2, button 1 stores 1 and button 2 stores 0, the same mapping that
			// onCreate reads back.
			if (radioButtons[3][0].isChecked()) {

				// 全て
				AdvRun.skipMode = 2;
			} else if (radioButtons[3][1].isChecked()) {

				// 既読
				AdvRun.skipMode = 1;
			} else if (radioButtons[3][2].isChecked()) {

				// OFF
				AdvRun.skipMode = 0;
			}
			if (activityRef != null && activityRef.get() != null) {
				// Any auto-advance mode other than 0 keeps the referenced activity's screen on;
				// OFF clears the flag.
				if (AdvRun.skipMode != 0) {
					((Activity) activityRef.get()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					((Activity) activityRef.get()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
			prefs.putInt("talkskip", AdvRun.skipMode);
			prefs.commit();
		} else {

			// 文字表示速度
			if (group == groups[4]) {
				if (radioButtons[4][0].isChecked()) {

					// 遅い
					AdvRun.textSpeed = 400;
				} else if (radioButtons[4][1].isChecked()) {

					// 標準
					AdvRun.textSpeed = 60;
				} else if (radioButtons[4][2].isChecked()) {

					// 速い
					AdvRun.textSpeed = 1;
				} else if (radioButtons[4][3].isChecked()) {

					// 一括
					AdvRun.textSpeed = 0;
				}
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// textSpeed is stored as an int: 400, 60, 1 or 0.
				prefs.putInt("talkspeed", (int) AdvRun.textSpeed);
				prefs.commit();
			} else {

				// オートセーブ
				if (group == groups[5]) {
					if (radioButtons[5][0].isChecked()) {

						// シーン毎
						AdvRun.autoSave = 0;
					} else if (radioButtons[5][1].isChecked()) {

						// 中断時のみ
						AdvRun.autoSave = 1;
					}
					SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
					prefs.putInt("autosave", AdvRun.autoSave);
					prefs.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		logMessage("option", "iMode=" + AdvRun.mode);
		// In mode 40, or when the user did not choose to leave, AdvRun.mode is reset to 0 and
		// every sound stops. On a user return, BGM and SE stop only when bgmId or seId is 0 or
		// less, and voice always stops.
		if (AdvRun.mode == 40 || !returnedByUser) {
			// reset mode and stop all sounds
			AdvRun.mode = 0;
			GameFileStore.stopBgm();
			GameFileStore.stopSe();
			GameFileStore.stopVoice();
		} else {
			if (AdvRun.bgmId <= 0)
				GameFileStore.stopBgm();
			if (AdvRun.seId <= 0)
				GameFileStore.stopSe();
			GameFileStore.stopVoice();
		}
		if (!returnedByUser) {
			// When the screen closes without a user return, the caller still receives RESULT_OK.
			setResult(Activity.RESULT_OK);
		}
		if (!isFinishing()) {
			finish();
		}
		// Because the flag is cleared here, a later onRestart sees false unless something sets it
		// again after this pause.
		returnedByUser = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A restart without a user return drops the keep-screen-on flag and closes the screen.
		if (!returnedByUser) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			finish();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		int action = e.getAction();
		int keyCode = e.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_UP) {
				returnedByUser = true;
				finish();
			}
			break;
		default:
		}
		return false;
	}
}
