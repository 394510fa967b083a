/*
 * Shows album entries from GameFileStore's dress tables as a grouped list, and marks each entry as
 * viewed or not from a bit for its page number. Selecting an unlocked entry decodes its first
 * image into albumImage and starts a timed fade that run() drives through handler, with state as
 * the shared step marker. An entry with several images also gets a row of page markers. Back while
 * an image is shown starts the fade-out; otherwise it leaves the screen. onCreate must run first,
 * since it sets pageCounts, handler and the overlay views the other methods use.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.co.alnovio.common.GameFileStore;

/**
 * List screen of album entries grouped by the dressGroupName menu. Tapping an unlocked entry fades its
 * image in over the list, and back fades it out again.
 */
public class AlbumIndex extends OHListActivity implements Runnable {

	/**
	 * Steps of the fade machine kept in state. run() advances any fade every frameDelayMs, and
	 * onItemSelected acts only in stateIdle.
	 */
	private final int stateIdle = 0;
	private final int stateShown = 1;
	private final int stateFadingIn = 2;
	private final int stateFadingOut = 3;
	private final int stateSwitching = 4;
	int state = 0;

	private final int wrapSize = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int matchSize = ViewGroup.LayoutParams.FILL_PARENT;

	private final String backgroundFile = "stmbg011.jpg";
	private final String albumTitle = "アルバム";
	private final String unviewedLabel = "未閲覧";
	private final String unviewedImageFile = "stmal9999.png";
	private final String pageMarker = "●";
	/**
	 * Both colours share the same RGB and differ only in alpha, so the selected page marker is
	 * drawn more opaque than the others.
	 */
	final int normalColor = 0x4D52B8CC;
	final int selectedColor = 0xCC52B8CC;
	private final int shadowColor = 0xCCFFFFFF;
	private final int frameDelayMs = 25;
	/**
	 * Modulus applied to the four parsed digits of a file name to get its page number.
	 */
	private final int pageLimit = 100;

	Handler handler;
	int fadeAlpha;
	ImageView albumImage, incomingImage;
	String[] pageFiles;
	RelativeLayout pageMarkerLayout;
	private boolean pageOpened = false;
	private int[] pageCounts;
	int selectedPage = 0;

	/**
	 * Leaves the view unchanged when bytes is null or cannot be decoded; otherwise it shows the
	 * decoded bitmap and then clears the drawable's callback.
	 */
	static void setImageBytes(ImageView view, byte[] bytes) {
		if (bytes != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap != null) {
				BitmapDrawable drawable = new BitmapDrawable(bitmap);
				view.setImageDrawable(drawable);
				drawable.setCallback(null);
			}
		}
	}

	// Offsets the page index by the page counts of the groups before the given one
	private boolean isPageUnlocked(int variantIndex, int pageIndex) {
		// With pageCounts {3, 4, 5}, a last group named その他, variantIndex 2 and pageIndex 7, the
		// index becomes 7 + 5 = 12, then 12 + 4 = 16, and bit 16 decides; variantIndex 0 adds
		// nothing.
		String lastName = GameFileStore.dressGroupName[GameFileStore.dressGroupName.length - 1];
		if (variantIndex > 0 && lastName.equals("その他")) {
			pageIndex += pageCounts[pageCounts.length - 1];
		}
		if (variantIndex > 1) {
			for (int i = 2; i <= variantIndex; i++) {
				pageIndex += pageCounts[i - 1];
			}
		}
		return GameFileStore.isBitSet(pageIndex);
	}

	@Override
	protected final String getItemText(int col, int slot, VoiceItem item) {
		// Only slot 16385 yields text; every other slot gets null.
		String result = null;
		switch (slot) {
		case 16385:
			result = item.title;
			break;
		}
		return result;
	}

	@Override
	protected final void populateItems(int groupIndex, List list) {
		int scriptCol;
		// The column is one past the group, and the last group wraps to column 0. With three
		// counts, group 2 maps to column 0, the same mapping onItemSelected uses.
		if (groupIndex + 1 < pageCounts.length) {
			scriptCol = groupIndex + 1;
		} else {
			scriptCol = 0;
		}
		for (int entryIndex = 0, entryCount = GameFileStore.dressGroups[groupIndex].length; entryIndex < entryCount; entryIndex++) {
			VoiceItem item = new VoiceItem();
			// file must start with at least six characters, and characters 2 to 5 must be
			// digits, or parseInt throws. Only the last two digits count, so "ab0123" gives 123 %
			// 100 = 23.
			String idDigits = GameFileStore.dressGroups[groupIndex][entryIndex].file.substring(2, 6);
			int pageNumber = Integer.parseInt(idDigits) % pageLimit;
			// Locked entries show the shared unviewed image and label instead of the entry's own.
			if (isPageUnlocked(scriptCol, pageNumber)) {
				item.image = GameFileStore.readFile(GameFileStore.dressGroups[groupIndex][entryIndex].category);
				item.title = GameFileStore.dressGroups[groupIndex][entryIndex].name;
			} else {
				item.image = GameFileStore.readFile(unviewedImageFile);
				item.title = unviewedLabel;
			}
			item.unlockState = 0;
			item.index = entryIndex;
			list.add(item);
		}
	}

	@Override
	protected final byte[] loadImage(VoiceItem item) {
		// Returns the bytes already read in populateItems, so no file access happens here.
		return item.image;
	}

	@Override
	protected final void onItemSelected(int groupIndex, int slot, VoiceItem item) {
		String idDigits;
		int pageNumber;
		// Selection is ignored while a fade runs or an image is shown. Setting pageOpened keeps
		// onRestart from closing the screen.
		if (state == stateIdle) {
			pageOpened = true;
			int scriptCol = groupIndex + 1;
			if (scriptCol >= pageCounts.length) {
				scriptCol = 0;
			}
			idDigits = GameFileStore.dressGroups[groupIndex][slot].file.substring(2, 6);
			pageNumber = Integer.parseInt(idDigits) % pageLimit;
			if (isPageUnlocked(scriptCol, pageNumber)) {
				// A comma-separated file holds several images: the first is shown now and the rest
				// become page files.
				String[] sources = GameFileStore.dressGroups[groupIndex][slot].file.split(",");
				if (!AdvRun.decodeImage(albumImage, sources[0])) {
					this.showDialog(7);
				} else {
					albumImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// fadeAlpha is 0 here, either from onCreate or from the end of the last
					// fade-out, so the image starts transparent.
					albumImage.setAlpha(fadeAlpha);
					albumImage.setVisibility(View.VISIBLE);
					state = stateFadingIn;
					if (sources.length > 1) {
						pageFiles = new String[sources.length];
						pageMarkerLayout.removeAllViews();
						for (int i = 0; i < sources.length; i++) {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wrapSize, wrapSize);
							params.addRule(RelativeLayout.CENTER_VERTICAL);
							if (i != 0) {
								// Marker i sits to the right of the view with id i, which is
								// marker i-1, since each marker's id is i+1.
								params.addRule(RelativeLayout.RIGHT_OF, i);
							}
							TextView marker = new TextView(getApplicationContext());
							marker.setId(i + 1);
							marker.setTextSize(titleSize);
							marker.setText(pageMarker);
							marker.setTextColor(normalColor);
							marker.setShadowLayer(2.1f, 0.0f, 0.0f, shadowColor);
							marker.setVisibility(View.VISIBLE);
							pageMarkerLayout.addView(marker, params);
						}
						for (int i = 0; i < sources.length; i++) {
							// pageFiles[i] gets source i+1 only when that page is unlocked, so
							// locked pages and the last slot stay null.
							if (i < sources.length - 1) {
								idDigits = sources[i + 1].substring(2, 6);
								pageNumber = Integer.parseInt(idDigits) % pageLimit;
								if (isPageUnlocked(scriptCol, pageNumber)) {
									pageFiles[i] = sources[i + 1];
								}
							}
							TextView select = (TextView) pageMarkerLayout.getChildAt(i);
							// selectedPage is reset to 0 at each fade-out, so the first marker
							// starts highlighted.
							select.setTextColor((i == selectedPage) ? selectedColor : normalColor);
							select.setVisibility(View.VISIBLE);
						}
					}
					// Starts the fade; run() reposts itself until the fade ends.
					handler.postDelayed(this, frameDelayMs);
				}
			}
			return;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// This is ACTION_UP for KEYCODE_BACK. While an image is shown, back fades it out and
		// consumes the key. In every other state it leaves the screen unless the guard blocks it.
		// Other keys go to super.dispatchKeyEvent.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			int code = event.getKeyCode();

			if (code == KeyEvent.KEYCODE_BACK) {
				if (state == stateShown) {
					state = stateFadingOut;
					handler.postDelayed(this, frameDelayMs);
					return true;
				}
				// Clearing a menu selection consumes back instead of leaving through backToMain.
				if (menuView.clearSelection())
					return true;
				backToMain();
			}
		}
		// Back is never passed to super, so ACTION_DOWN for back returns false.
		return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackgroundImage(backgroundFile);
		setTitle(albumTitle);
		// pageCounts is taken from dressCounts only once, after the script tables are parsed.
		GameFileStore.parseScriptTables();
		if (pageCounts == null || pageCounts.length <= 0) {
			pageCounts = GameFileStore.dressGroupCount;
		}
		setupMenu(GameFileStore.dressGroupName);
		handler = new Handler();
		fadeAlpha = 0;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(matchSize, matchSize);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		Context context = getApplicationContext();
		// incomingImage is added before albumImage, so albumImage draws on top. Both share one
		// centred, full-size layout.
		incomingImage = new ImageView(context);
		incomingImage.setBackgroundColor(0);
		incomingImage.setVisibility(View.INVISIBLE);
		rootLayout.addView(incomingImage, layoutParams);
		albumImage = new ImageView(context);
		albumImage.setBackgroundColor(0);
		albumImage.setOnTouchListener(new AlbumImageTouchListener(this));
		albumImage.setVisibility(View.INVISIBLE);
		rootLayout.addView(albumImage, layoutParams);
		layoutParams = new RelativeLayout.LayoutParams(wrapSize, wrapSize);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Bottom-centred marker row, hidden until a fade-in ends with page files present.
		pageMarkerLayout = new RelativeLayout(context);
		pageMarkerLayout.setVisibility(View.INVISIBLE);
		rootLayout.addView(pageMarkerLayout, layoutParams);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Coming back to this screen without having opened an image ends it with RESULT_OK.
		if (!pageOpened) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void run() {
		if (state == stateFadingIn) {
			// Steps of 50 every 25 ms: from 0 the alpha goes 50 to 250, then 300 clamps to 255 on
			// the sixth frame.
			fadeAlpha = fadeAlpha + 50;
			if (fadeAlpha > 255) {
				fadeAlpha = 255;
				state = stateShown;
				if (pageFiles != null) {
					if (pageFiles.length > 0) {
						pageMarkerLayout.setVisibility(View.VISIBLE);
					}
				}
				handler.removeCallbacks(this);
			}
		} else if (state == stateFadingOut) {
			// From 255 the alpha goes 205, 155, 105, 55, 5, then −45 clamps to 0. At that point
			// the image and markers are hidden and the page state is reset.
			fadeAlpha = fadeAlpha - 50;
			if (fadeAlpha < 0) {
				fadeAlpha = 0;
				selectedPage = 0;
				albumImage.setVisibility(ImageView.INVISIBLE);
				pageMarkerLayout.setVisibility(View.INVISIBLE);
				state = stateIdle;
				pageFiles = null;
				handler.removeCallbacks(this);
			}
		} else if (state == stateSwitching) {
			fadeAlpha = fadeAlpha - 50;
			if (fadeAlpha < 0) {
				// Once the old image has faded out, the incoming drawable moves into albumImage at
				// full alpha and the previous bitmap is recycled.
				ImageView dest = albumImage, src = incomingImage;
				BitmapDrawable drawable = (BitmapDrawable) dest.getDrawable();
				dest.setImageDrawable(src.getDrawable());
				if (drawable != null) {
					Bitmap b = drawable.getBitmap();
					if (b != null)
						b.recycle();
				}
				fadeAlpha = 255;
				incomingImage.setVisibility(ImageView.INVISIBLE);
				state = stateShown;
				handler.removeCallbacks(this);
			}
		}
		albumImage.setAlpha(fadeAlpha);
		// Reschedules only while a fade is running.
		if (state == stateFadingIn || state == stateFadingOut || state == stateSwitching) {
			handler.postDelayed(this, frameDelayMs);
		}
	}
}
