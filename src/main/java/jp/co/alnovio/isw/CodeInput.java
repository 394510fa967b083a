/*
 * Builds a code-entry screen entirely in code, sizing everything from GameFileStore.screenScale.
 * It holds a title, a description, an input field limited by AlphaNumFilter, a submit button and a
 * back button. Submitting reads the field, shows the waiting dialog with id 130001 and hands the
 * code to ItemDownloadTask. Result messages come from onCreateDialog by dialog id. findItemId is a
 * static lookup from a code to an entry id in GameFileStore.group.
 */
package jp.co.alnovio.isw;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.alnovio.common.BaseFileAdminAction;
import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

public class CodeInput extends OHActivity implements View.OnClickListener {

	private final String backgroundFile = "stmbg011.jpg";
	private final int matchSize = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int wrapSize = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Field height before scaling; at screenScale 1.5 it gives 157 px.
	 */
	private final float baseInputHeight = 105.0f;
	private final String title = "特典コード入力";
	private final String description = "特典コードを入力して、限定ボイスを手に入れよう！";

	/**
	 * Every pixel size on this screen scales by screenScale.
	 */
	private final float density = GameFileStore.screenScale;
	private final float leftPanelWidthDp = 108.0f;

	private boolean finishOnPause = false;
	private int inputHeight;
	private float titleTextSize, hintTextSize, bodyTextSize, buttonTextSize;
	private int leftPanelWidth = 0;
	/**
	 * -1 is MATCH_PARENT when used as a layout size, and opaque white when used as a colour for
	 * the title.
	 */
	private final int fillSize = -1;
	private EditText codeField;
	private final int grayTextColor = 0xFF332819;

	/**
	 * Last code read from the field, kept after the task starts.
	 */
	private String enteredCode;

	// Returns the id of the entry whose code matches, or 0 if none does
	static int findItemId(String code) {
		int result = 0;
		// Scans rows in order and returns on the first match, so a duplicate note resolves to the
		// earliest entry. code must not be null, or equals throws.
		for (int i = 0; i < GameFileStore.group.length; i++) {
			for (int j = 0; j < GameFileStore.group[i].length; j++) {
				if (code.equals(GameFileStore.group[i][j].note)) {
					return GameFileStore.group[i][j].id;
				}
			}
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		// The dialog is shown before the task starts, so it is up while the request runs.
		enteredCode = codeField.getText().toString();
		showDialog(130001);
		String[] params = new String[1];
		params[0] = enteredCode;
		// The entered code goes to the task as its only parameter.
		new ItemDownloadTask(this).execute(params);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(1024);
		requestWindowFeature(1);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float scaledDensity = metrics.scaledDensity;
		// inputHeight and leftPanelWidth are pixel counts from screenScale alone, while the text
		// sizes are also divided by scaledDensity.
		inputHeight = (int) (baseInputHeight * density);
		// Dividing by scaledDensity offsets the scaling that the dip unit (1) adds later. With
		// screenScale 1.5 and scaledDensity 2.0, the title gets 42×1.5/2 = 31.5 dip, which is 63 px
		// at density 2.
		titleTextSize = 42.0f * density / scaledDensity;
		hintTextSize = 38.0f * density / scaledDensity;
		bodyTextSize = 34.0f * density / scaledDensity;
		buttonTextSize = 28.0f * density / scaledDensity;
		leftPanelWidth = (int) (leftPanelWidthDp * density);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(fillSize, fillSize);
		RelativeLayout rootView = new RelativeLayout(appContext);
		rootView.setLayoutParams(layoutParams);
		setContentView(rootView);
		ImageView backgroundImage = new ImageView(appContext);
		rootView.addView(backgroundImage, new RelativeLayout.LayoutParams(matchSize, matchSize));
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		AdvRun.loadImage(backgroundImage, backgroundFile);
		WindowManager wm = (WindowManager) getSystemService("window");
		// Leaves room for the left panel. A 1280 px wide screen with screenScale 1.5 gets 1280 − 162
		// = 1118 px.
		int contentWidth = wm.getDefaultDisplay().getWidth() - leftPanelWidth;
		layoutParams = new RelativeLayout.LayoutParams(contentWidth, matchSize);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout contentPanel = new RelativeLayout(appContext);
		rootView.addView(contentPanel, layoutParams);
		TextView titleView = new TextView(appContext);
		// Title text is white (-1), while the other texts use grayTextColor.
		titleView.setTextColor(fillSize);
		titleView.setText(title);
		titleView.setTextSize(1, titleTextSize);
		contentPanel.addView(titleView);
		wm = (WindowManager) getSystemService("window");
		// The integer division happens first: a 720 px high screen gives 720 / 7 = 102, times 4 =
		// 408 px, not 411.
		int headerHeight = wm.getDefaultDisplay().getHeight() / 7 * 4;
		layoutParams = new RelativeLayout.LayoutParams(wrapSize, headerHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout headerPanel = new RelativeLayout(appContext);
		contentPanel.addView(headerPanel, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(wrapSize, wrapSize);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		TextView descriptionView = new TextView(appContext);
		descriptionView.setId(2);
		descriptionView.setTextColor(grayTextColor);
		descriptionView.setText(description);
		descriptionView.setTextSize(1, bodyTextSize);
		headerPanel.addView(descriptionView, layoutParams);
		// At screenScale 1.5 the field is 540 px wide by 157 px high.
		int fieldWidth = (int) (360.0f * density);
		layoutParams = new RelativeLayout.LayoutParams(fieldWidth, inputHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		codeField = new EditText(appContext);
		// Id 3 is what the submit button's BELOW rule refers to, so changing it breaks that
		// placement.
		codeField.setId(3);
		codeField.setTextColor(grayTextColor);
		codeField.setTextSize(1, bodyTextSize);
		InputFilter[] filters = new InputFilter[1];
		// Input passes through AlphaNumFilter, matching the hint's request for eight half-width
		// alphanumerics.
		filters[0] = new AlphaNumFilter(this);
		codeField.setFilters(filters);
		codeField.setHint("8桁の半角英数字");
		headerPanel.addView(codeField, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(wrapSize, wrapSize);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.BELOW, 3);
		Button submitButton = new Button(appContext);
		submitButton.setId(4);
		submitButton.setTextColor(grayTextColor);
		submitButton.setText("コードを送信する");
		submitButton.setTextSize(1, bodyTextSize);
		submitButton.setOnClickListener(this);
		headerPanel.addView(submitButton, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(wrapSize, wrapSize);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// The back button sits in its own panel at the root's bottom-left, outside the
		// width-limited content panel.
		RelativeLayout buttonPanel = new RelativeLayout(appContext);
		rootView.addView(buttonPanel, layoutParams);
		Button backButton = new Button(appContext);
		backButton.setTextSize(1, buttonTextSize);
		backButton.setText("ﾀｲﾄﾙ");
		backButton.setOnClickListener(new BackButtonListener(this));
		buttonPanel.addView(backButton);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String message = null;
		switch (id) {
		// Ids 100 and 130002 to 130009 become a message dialog with one OK button. 130001 is the
		// waiting dialog with no button text, and 300000 has its own fixed text.
		case 100:
			message = "サーバーに接続できませんでした。";
			break;

		case 130001:
			return new BaseFileAdminAction(this)
					.createDialog(this, "特典コード照会中...", null, null, false);
		case 130002:
			message = "取得できました。";
			break;
		case 130003:
			message = "既に取得済みです。";
			break;
		case 130004:
			message = "取り消しました。";
			break;
		case 130005:
			message = "正しいコードを入力して下さい。";
			break;
		case 130006:
			message = "入力されたコードは期限切れです。";
			break;
		case 130007:
			message = "ユーザ情報が取得できませんでした。";
			break;
		case 130008:
			message = "ファイルが書き込めません。";
			break;
		case 130009:
			message = "原因不明のエラーが出ました。";
			break;
		
		case 300000:
			return new BaseFileAdminAction(this).createDialog(this, "作成中", "OK", null,
					false);
		}
		if (message != null) {
			return new BaseFileAdminAction(this)
					.createDialog(this, message, "OK", null, false);
		}
		// Any other id falls through to the superclass.
		return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishes on this pause only if the flag is set and the activity is not already
		// finishing. The reset makes the flag last for a single pause.
		if (finishOnPause && !isFinishing())
			finish();
		finishOnPause = false;
	}
}
