/*
 * Shows a full-screen menu for one of two sections, chosen by the static section field. Section 1
 * offers continuing or loading a save, and section 2 offers purchases. onCreate builds a
 * background, a title and a centred column of text rows, then attaches click listeners after a
 * short delay. A click tints its row and maps the section and row position to an action code that
 * intentFor either opens as the next screen or answers with a dialog from onCreateDialog. The
 * leaving flag lets onPause finish this screen after a forward launch, and onStart restores row
 * colours on return.
 */
package jp.co.alnovio.isw;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

public class TextLinkIndex extends OHActivity {
	
	private final int delayMillis = 200;
	private final String backgroundImage = "stmbg011.jpg";
	private final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	private final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Unscaled row height in pixels; onCreate multiplies it by screenScale to size each option
	 * row.
	 */
	private final float baseRowHeight = (float) (70 + 35);
	private final String labels[] = { "続きから", "購入" };
	private final int labelCount = labels.length;
	private final String[][] optionLabels = new String[labelCount][];
	private final int NO_SELECTION = -1;
	/**
	 * Index 0 is the normal row colour and index 1 marks a tapped row.
	 */
	final int[] textColors = { 0xff332819, 0xff369eb2, 0xff666666 };
	/**
	 * Set just before the load path launches main or the save-data path launches SaveDataManager,
	 * so onPause finishes this activity.
	 */
	private boolean leaving = false;
	private float titleTextSize;
	private float optionTextSize;
	private float backTextSize;
	TextView[] optionViews;
	private RelativeLayout rootLayout;
	private float scale = GameFileStore.screenScale;

	int optionCount = 0;
	private int rowHeight;
	private final float baseWidth = 60 + 48; // 108px

	private int sideMargin = 0;

	private final int NONE = 0;
	private final int ACTION_PURCHASE = 10001;
	private final int ACTION_PURCHASE_ALT = 10002;
	private final int ACTION_IMAGES = 20001;
	private final int ACTION_LOAD_SAVE = 20002;
	private final int ACTION_SAVE_DATA = 20003;

	/**
	 * One-based section set by the caller before launching; onCreate reads labels and optionLabels
	 * at section-1, so any value other than 1 or 2 throws ArrayIndexOutOfBoundsException.
	 */
	public static int section;

	private static RelativeLayout.LayoutParams createLayoutParams(int w, int h) {
		return new RelativeLayout.LayoutParams(w, h);
	}

	/**
	 * Runs the action for a code and returns the intent it built for PurchaseChar, ImagesIndex or
	 * main, or null otherwise, including the save-data route and any path that shows a dialog.
	 */
	final Intent intentFor(int action) {
		Intent intent = null;
		switch (action) {
		case ACTION_PURCHASE:
			intent = new Intent(getApplicationContext(), PurchaseChar.class);
			startActivity(intent);
			break;
		case ACTION_IMAGES:
			intent = new Intent(getApplicationContext(), ImagesIndex.class);
			startActivity(intent);
			finish();
			break;
		case ACTION_LOAD_SAVE:
			byte[] save_bytes = null;
			try {
				// Any exception while reading counts as no save: the tapped row goes back to the
				// normal colour and the not-found dialog is shown.
				save_bytes = GameFileStore.loadSaveBytes(false, 0);
			} catch (Exception e) {
				if(optionCount>2) {
					optionViews[1].setTextColor(textColors[0]);
				}else{
					optionViews[0].setTextColor(textColors[0]);
				}
				showDialog(105001);
				break;
			}
			// Bytes that were read but are rejected by AdvRun show the corrupt-data dialog
			// instead.
			boolean loaded = AdvRun.loadSaveData(save_bytes);
			if (!loaded) {
				showDialog(105002);
				break;
			}
			leaving = true;
			intent = new Intent(getApplicationContext(), main.class);
			intent.putExtra("mode", 3);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
			finish();
			break;
		case ACTION_SAVE_DATA:
			SaveDataManager.pageMode = 2;
			SaveSlot[] slots = GameFileStore.listSaveFiles();
			// Proceeds only when some save exists other than slot 0 alone; for example, slots [0]
			// shows the dialog, while [2] or [0, 3] opens SaveDataManager.
			if (slots.length > 0
					&& !(slots.length == 1 && slots[0].slot == 0)) {
				leaving = true;
				startActivity(new Intent(getApplicationContext(),
						SaveDataManager.class));
				finish();
			} else {
				if (optionCount > 2) {
					optionViews[2].setTextColor(textColors[0]);
				} else {
					optionViews[1].setTextColor(textColors[0]);
				}
				showDialog(105001);
			}
			break;
		case NONE:
		case ACTION_PURCHASE_ALT:
		default:
			break;
		}
		return intent;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		optionLabels[0] = new String[] {"前回の続きから", "ロード"};
		optionLabels[1] = new String[] {"ストーリー購入", "アイテム購入"};
		// Both label sets hold two entries, so optionCount is 2 for either section.
		optionCount = optionLabels[section-1].length;
		optionViews = new TextView[optionCount];
		// layout
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Text sizes are worked out in pixels from screenScale, then divided by scaledDensity
		// before being applied as DIP sizes, offsetting the density scaling those units add back.
		float ratio = metrics.scaledDensity;
		rowHeight = (int) (baseRowHeight * scale);
		titleTextSize = 42 * scale / ratio;
		optionTextSize = 38 * scale / ratio;
		backTextSize = 28 * scale / ratio; 
		sideMargin = (int) (baseWidth * scale);
		rootLayout = new RelativeLayout(appContext);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		setContentView(rootLayout);
		ImageView back = new ImageView(appContext);
		rootLayout.addView(back,new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		back.setScaleType(ImageView.ScaleType.CENTER_CROP);
		AdvRun.loadImage(back,backgroundImage);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The content column is the display width minus sideMargin, centred; with scale 1 that
		// leaves 54 px on each side.
		RelativeLayout.LayoutParams layoutParams = createLayoutParams(
				display.getWidth() - sideMargin, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout container = new RelativeLayout(appContext);
		rootLayout.addView(container, layoutParams);
		TextView title = new TextView(appContext);
		title.setTextColor(Color.WHITE);
		title.setText(labels[section-1]);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		container.addView(title);
		{
			int i;
			RelativeLayout.LayoutParams optionLayoutParams = createLayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			optionLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			RelativeLayout.LayoutParams[] params = new RelativeLayout.LayoutParams[optionCount];
			RelativeLayout optionLayout = new RelativeLayout(appContext);
			container.addView(optionLayout, optionLayoutParams);
			for (i = 0; i < optionCount; i++) {
				optionViews[i] = new TextView(appContext);
				// Row i gets id i+1, so the BELOW rule with i anchors it under the previous row,
				// while row 0 stays at the top.
				optionViews[i].setId(i + 1);
				optionViews[i].setTextColor(textColors[0]);
				optionViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						optionTextSize);
				optionViews[i].setText(optionLabels[section-1][i]);
				optionViews[i].setGravity(Gravity.CENTER);
				params[i] = createLayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, rowHeight);
				params[i].addRule(RelativeLayout.CENTER_HORIZONTAL);
				if (i != 0) {
					params[i].addRule(RelativeLayout.BELOW, i);
				}
				optionLayout.addView(optionViews[i], params[i]);
				RelativeLayout.LayoutParams bttnLP = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				bttnLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				bttnLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				RelativeLayout backBttnLayout = new RelativeLayout(appContext);
				rootLayout.addView(backBttnLayout,bttnLP);
				Button backBttn = new Button(appContext);
				backBttn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, backTextSize);
				backBttn.setText("戻る");
				backBttn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
				backBttnLayout.addView(backBttn);
			}
		}
		
		Handler handler = new Handler();
		
		// option clicks are enabled only after a short delay
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Nothing is left to enable once onDestroy has dropped the rows.
				for (int i = 0; optionViews != null && i < optionCount; i++) {
					final int here = i;
					optionViews[i].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							optionViews[here].setTextColor(textColors[1]);
							// Section 1 starts at 20001 and, with two rows, shifts to 20002, so
							// row 0 gives ACTION_LOAD_SAVE and row 1 gives ACTION_SAVE_DATA.
							// Section 2 gives 10001 plus the row: row 0 is ACTION_PURCHASE and row
							// 1 is ACTION_PURCHASE_ALT, which intentFor ignores.
							int base = (section == 1) ? ACTION_IMAGES : ACTION_PURCHASE;
							if (section == 1 && optionCount <= 2) {
								base++;
							}
							intentFor(base + here);
						}
					});
				}
			}
		}, delayMillis);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 105001:
			dialog = new TextLinkBackAction(this).createDialog(this,
					"セーブデータが見つかりません。",
					"OK", null, false);
			break;
		case 105002:
			dialog = new TextLinkBackAction(this).createDialog(this,
					"セーブデータが壊れています。",
					"OK", null, false);
			break;
		case 300000:
			dialog = new TextLinkBackAction(this).createDialog(this,
					"作成中", "OK",
					null, false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		// Clears each row's text and reference and then empties the root; the delayed runnable
		// checks optionViews for null so it does nothing if it fires after this.
		for(int i=0;i<optionCount;i++) {
			if(null != optionViews && null!=optionViews[i]) {
				optionViews[i].setText(null);
				optionViews[i] = null;
			}
		}
		optionViews = null;
		rootLayout.removeAllViews();
		rootLayout = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishes only when a forward screen was launched and the activity is not already
		// finishing. The flag is then cleared so a later ordinary pause, such as moving to the
		// background, keeps the screen alive.
		if (leaving && !isFinishing()) {
			finish();
		}
		leaving = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Resets rows to the normal colour whenever the screen becomes visible, undoing a tap's
		// tint; for sections other than 1, setting i to the length stops the loop after the second
		// row.
		if(null != optionViews) {
			for(int i=0;i<optionViews.length;i++){
				optionViews[i].setTextColor(textColors[0]);
				if(section!=1 && i==1) {
					i = optionViews.length;
				}
			}
		}
	}
}
