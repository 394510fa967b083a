/*
 * Builds a list screen for entries of a chosen VoiceItem type shown beside a selection menu.
 * onCreate sizes everything from GameFileStore.screenScale, builds a title, a hidden ListView and
 * a back button, and stores the shared sizes in static fields of this class and of PageAdapter. A
 * subclass then calls setupMenu with its menu labels, and calls refreshList, which asks
 * populateItems for the entries of menuView.selectedIndex and wraps them in a fresh PageAdapter.
 * bindItemView fills one row view from the abstract loadImage and getItemText. Taps go to
 * onItemSelected with the current menu index, while back either clears the menu's selection or
 * leaves through backToMain.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

/**
 * Subclasses choose the entry type T. The static size fields below are shared by every instance
 * and rewritten by each onCreate, so the screen created last sets them for all.
 */
public abstract class OHListActivity<T extends VoiceItem> extends OHActivity implements AdapterView.OnItemClickListener {
	protected float titleSize;
	protected float buttonSize;
	static float titleTextSize;
	static int columnWidth;
	static int contentWidth;
	/**
	 * listWidth and rowHeight stay 0 until some onCreate runs. setupMenu uses rowHeight to cap the
	 * menu height.
	 */
	static int listWidth = 0;
	static int rowHeight = 0;

	// resources
	final private int noneValue = -1;
	private ImageView backgroundView;
	// views
	protected RelativeLayout rootLayout;
	private RelativeLayout contentLayout;
	private RelativeLayout.LayoutParams listParams;
	// listviews
	ListView listView;
	private PageAdapter listAdapter;
	/**
	 * Read once when the object is built, so a later change to GameFileStore.screenScale does not
	 * reach this instance.
	 */
	private float scale = GameFileStore.screenScale;

	// UI colors
	final private int lightTextColor = 0xFFFFFFFF;
	final private int darkTextColor = 0xFF332819;
	final private int highlightTextColor = 0xFFFFFFFF;
	final private int subtitleBgColor = 0xFF3A94A6;

	// menu state
	protected SelectionLayout menuView;		// view container

	// menu item values
	protected List items;

	// base dimentions are for 100% scaling
	private int baseWidth = 207;
	private int baseHeight = 207;
	/**
	 * At scale 1.5 this is (int)(333 × 1.5) = 499 px, which onCreate subtracts from the row width
	 * when the menu column is shown.
	 */
	private final int baseListWidth = 333;
	private final int baseRowHeight = 90;

	/**
	 * onCreate sets this to true so that onPause finishes the screen when it goes to the
	 * background. backToMain sets it to false before calling its own finish.
	 */
	protected boolean closeOnPause = false;
	protected boolean active = true;

	/**
	 * selector for list rows: translucent highlight while pressed or selected
	 */
	static Drawable getRowBackground() {
		// StateListDrawable uses the first state set that matches, so the empty set added last is
		// the fallback. The highlight alpha 0x4D is 77 of 255, about 30 %.
		ColorDrawable normal = new ColorDrawable(0x00000000);
		ColorDrawable highlight = new ColorDrawable(0x4D369EB2);
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_window_focused, android.R.attr.state_enabled,
				android.R.attr.state_pressed }, highlight);
		selector.addState(new int[] { android.R.attr.state_selected }, highlight);
		selector.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_window_focused,
				android.R.attr.state_enabled }, normal);
		selector.addState(new int[0], normal);
		return selector;
	}

	protected abstract byte[] loadImage(T aItem);
	/**
	 * Fills one row. The icon and the four text views are looked up by numeric ids, and the same
	 * id is passed to getItemText as the key, so a row layout that lacks a view simply skips it.
	 * aPosition is passed on as the first argument of getItemText.
	 */
	final void bindItemView(View aView, int aPosition, T data) {
		
		// icon image
		ImageView i = (ImageView) aView.findViewById(4096);
		int index = menuView.selectedIndex;
		// A null result hides the icon with GONE so it takes no room. Bytes that fail to decode
		// leave the icon visible with its previous drawable.
		byte[] b = loadImage(data);
		if (b != null) {
			i.setVisibility(View.VISIBLE);
			if (b != null) {
				// decode bitmap
				Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
				if (bitmap != null) {
					// create a drawable to show it
					BitmapDrawable d = new BitmapDrawable(bitmap);
					BitmapDrawable old = (BitmapDrawable) i.getDrawable();
					i.setImageDrawable(d);

					// free old drawable and its bitmap if we have one
					if (old != null) {
						Bitmap ob = old.getBitmap();
						if (ob != null)
							ob.recycle();
					}

					// detach callback from the new drawable
					d.setCallback(null);
				}
			}
		} else {
			i.setVisibility(View.GONE);
		}

		// page title
		TextView t = (TextView) aView.findViewById(16385);
		if (t != null) {
			index = menuView.selectedIndex;
			t.setText(getItemText(aPosition, 16385, data));
		}

		// page subtitle
		t = (TextView) aView.findViewById(17408);
		if (t != null) {
			index = menuView.selectedIndex;
			t.setText(getItemText(aPosition, 17408, data));
			// The subtitle colours are fixed here for every row: white text on the teal band.
			t.setTextColor(lightTextColor);
			t.setBackgroundColor(subtitleBgColor);
		}

		// page body
		t = (TextView) aView.findViewById(16400);
		if (t != null) {
			index = menuView.selectedIndex;
			String body = getItemText(aPosition, 16400, data);
			// support tags
			try {
				t.setText(Html.fromHtml(body));
			} catch (Exception e) {
				t.setText(body);
			}
			t.setTextColor(darkTextColor);
		}

		// sub item
		t = (TextView) aView.findViewById(16448);
		if (t != null) {
			index = menuView.selectedIndex;
			t.setText(getItemText(aPosition, 16448, data));
			t.setTextColor(darkTextColor);
		}
	}

	protected abstract String getItemText(int aMenuIndex, int aKeyId, T aItem);

	/**
	 * Must run after onCreate, which creates menuView, listView and listParams. It adds those
	 * views to contentLayout, so a second call would add views that already have a parent, which
	 * Android rejects.
	 */
	protected final void setupMenu(String[] aMenuItems) {
		// prepare listview here
		if (aMenuItems == null) {
			PageAdapter.rowWidth = contentWidth - columnWidth/2;
			listParams = new RelativeLayout.LayoutParams(PageAdapter.rowWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			listParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			listParams.addRule(RelativeLayout.BELOW, 1);
			listParams.addRule(RelativeLayout.RIGHT_OF, 2);
			listParams.setMargins(columnWidth/2, 0, 0, 0);
			contentLayout.addView(listView, listParams);
			menuView.updateScroll();
		} else {
			RelativeLayout.LayoutParams menuParams;
			int visibleRows = aMenuItems.length;
			// With more than six labels the menu is held to six rows and scrolls beyond them, e.g.
			// 6 × 135 = 810 px at scale 1.5. Six or fewer labels simply wrap their content.
			if (visibleRows > 6) {
				menuParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, rowHeight * 6);
			} else {
				menuParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			menuParams.addRule(RelativeLayout.BELOW, 1);
			contentLayout.addView(menuView, menuParams);
			// The list keeps the listParams built in onCreate, which place it below the title (id
			// 1) and to the right of the menu (id 2).
			contentLayout.addView(listView, listParams);
			SelectionLayout.setLabels(menuView, aMenuItems);
		}
	}

	protected abstract void onItemSelected(int aMenuIndex, int aItemIndex, T aItem);

	protected final void setBackgroundImage(String aFileName) {
		// Fills the full-screen background view that onCreate put first in rootLayout, so it is
		// drawn behind everything else.
		AdvRun.loadImage(backgroundView, aFileName);
	}

	protected final void setTitle(String aTitle) {
		// Id 1 is the title TextView added to contentLayout in onCreate.
		TextView t = (TextView) findViewById(1);
		if (t != null) {
			t.setText(aTitle);
		}
	}

	/**
	 * event handler for back button
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Only the release of back is acted on; other keys go to super.dispatchKeyEvent.
		boolean ret = true;
		int action = e.getAction();
		int keyCode = e.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back acts only on release. The press also reaches this case and returns false
			// without going to super.
			if (action == KeyEvent.ACTION_UP) {
				// we have 2 modes : selector view can have last selected item
				// so this should be consumed by the view
				if (menuView.clearSelection()) {
					return ret;
				}
				// selector view has no selection, so use default method
				backToMain();
			}
			break;
		default:
			return super.dispatchKeyEvent(e);
		}
		return false;
	}

	protected final void refreshList() {

		// The same list object is reused and cleared, so populateItems always starts from an empty
		// list and onItemClick reads the entries just filled in.
		if (items == null) {
			items = new ArrayList();
			if (items == null) {
				return;
			}
		} else {
			items.clear();
		}

		// let child class populate saved items
		populateItems(menuView.selectedIndex, items);

		// set data
		listAdapter = new PageAdapter(getApplicationContext(), items);
		listView.setAdapter(listAdapter);
		listView.setVisibility(View.VISIBLE);
	}

	protected abstract void populateItems(int aMenuIndex, List aItems);

	/**
	 * closeOnPause is cleared first, so the pause that follows does not call finish again.
	 */
	protected final void backToMain() {
		closeOnPause = false;

		// if root activity is missing or is not title activity
		if (rootActivityRef.get() == null || !(rootActivityRef.get() instanceof TitleActivity)) {
			// When the root activity is missing or is not a TitleActivity, main is started with
			// mode 2 and FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above an existing
			// main in the task. In either case this screen finishes below.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// create main activity and start it
			Intent intent = new Intent(getApplicationContext(), main.class);
			intent.putExtra("mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);   
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.closeOnPause = true;
        // PageAdapter holds only a weak reference, so it does not keep this activity alive once it
        // is destroyed.
        PageAdapter.activityRef = new WeakReference(this);

        
		// init font and view sizes
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		final float textRatio = m.scaledDensity;
		// Text sizes are applied in dip, so they are divided by scaledDensity. With scale 1.5 and
		// scaledDensity 1.5, titleSize is 42 dip and columnWidth below is 162 px.
		titleSize = 42.0f * scale / textRatio;
		titleTextSize = 38.0f * scale / textRatio;
		buttonSize = 28.0f * scale / textRatio;
		columnWidth = (int) (108.0f * scale);
		listWidth = (int) (baseListWidth * scale);
		rowHeight = (int) (baseRowHeight * scale);
		PageAdapter.itemWidth = (int) (baseWidth * scale);
		PageAdapter.itemHeight = (int) (baseHeight * scale);

		// get display size to align screen
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// For example, 1280 − 162 = 1118 px at scale 1.5.
		contentWidth = d.getWidth() - columnWidth;		// minus left menu size

		rootLayout = new RelativeLayout(getApplicationContext());
		// This is the row width beside the menu column: 1118 − 499 − 81 = 538 px in the same
		// example.
		PageAdapter.rowWidth = contentWidth - listWidth - columnWidth/2;
		setContentView(rootLayout);

		backgroundView = new ImageView(getApplicationContext());
		backgroundView.setScaleType(ScaleType.CENTER_CROP);
		rootLayout.addView(backgroundView, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		contentLayout = new RelativeLayout(getApplicationContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentWidth, LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(contentLayout, params);

        // Ids 1, 2 and 3 name the title, the menu and the list. The BELOW 1 and RIGHT_OF 2 rules
        // and setTitle depend on them.
        int id = 1;
        /* layout for title */
        TextView t = new TextView(getApplicationContext());
        t.setId(id);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
        t.setTextColor(lightTextColor);
        t.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentLayout.addView(t, p1);

        // menu view and list view
        menuView = new SelectionLayout(getApplicationContext(), this);
        menuView.setId(2);
        listParams = new RelativeLayout.LayoutParams(PageAdapter.rowWidth, LayoutParams.WRAP_CONTENT);
        listParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        listParams.addRule(RelativeLayout.BELOW, 1);
        listParams.addRule(RelativeLayout.RIGHT_OF, 2);
        listParams.setMargins(columnWidth/2, 0, 0, 0);
        listView = new ListView(getApplicationContext());
        listView.setId(3);
		listView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// The transparent background, cache colour hint and selector let the background image show
		// through the list, also while it scrolls.
		listView.setCacheColorHint(0x00000000);
		listView.setSelector(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        listView.setVisibility(View.INVISIBLE);
        // listAdapter is still null here, so the list stays empty and invisible until refreshList
        // runs.
        listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		// small back button at left bottom
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout layout = new RelativeLayout(appContext);
		rootLayout.addView(layout, p);
		Button backButton = new Button(appContext);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonSize);
		backButton.setText("\uff80\uff72\uff84\uff99");
		// OHListClickListener receives this activity so that the tap can act on it.
		backButton.setOnClickListener(new OHListClickListener(this));
		layout.addView(backButton);
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onItemClick(AdapterView a, View v, int aPosition, long id) {
		// aPosition indexes items, the list that refreshList last gave the adapter. The current
		// menu index is passed along with it.
		onItemSelected(menuView.selectedIndex, aPosition, ((T)items.get(aPosition)));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Going to the background finishes the screen unless backToMain has cleared closeOnPause.
		// The isFinishing check avoids a second finish.
		if (closeOnPause) {
			if (!isFinishing()) {
				finish();
			}
		}
	}
}
