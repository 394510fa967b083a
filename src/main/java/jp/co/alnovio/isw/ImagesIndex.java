/*
 * Builds a full-screen character selection screen. It shows a background image, a title, a centred
 * row of character thumbnails decoded from game files, a note under the row and a return button
 * pinned to the bottom-left corner. onCreate builds the whole view tree in code and keeps decoded
 * bitmaps and image views in parallel arrays indexed by character; onDestroy recycles and clears
 * them. Each thumbnail item and the button get listener objects bound to this activity. Dialogs
 * are built by id in onCreateDialog, and two of them read selectedIndex.
 */
package jp.co.alnovio.isw;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

public class ImagesIndex extends OHActivity {
    /**
     * When true, the next onPause finishes the activity; onPause resets it on every pause, so it
     * acts on one pause only.
     */
    boolean finishOnResume = false;
    private final int levelOne = 1;
    private final int levelTwo = 2;
    private final int levelThree = 3;
    private RelativeLayout rootLayout;

    private final String backgroundImageName = "stmbg011.jpg";
    private final int matchParentSize = -1;
    private final int wrapContentSize = -2;
    private final float smallSize = 70.0f;
    private final float mediumSize = 105.0f;
    private final String titleText = "\u30ad\u30e3\u30e9\u30af\u30bf\u30fc\u9078\u629e";
    private final int whiteColor = -1;
    private final int grayColor = -13424615;
    private float titleTextSize;
    /**
     * Read from GameFileStore.screenScale when the activity object is constructed, so that value
     * must already be set by then; every pixel and text size in onCreate scales with it.
     */
    private final float density = GameFileStore.screenScale;
    private float headerTextSize;
    private float buttonTextSize;
    private float noteTextSize;
    private int thumbWidth;
    private int offsetA;
    private final float widthSmall = 72.0f;
    private final float widthMedium = 108.0f;
    private int previewWidth;
    private int sideMargin;
    private final float widthLarge = 144.0f;
    private final float widthXLarge = 224.0f;
    private int thumbHeight;
    private final float heightSmall = 340.0f;
    private final float heightLarge = 532.0f;
    private int itemWidth;
    private final float heightMedium = 152.0f;
    private final float heightXLarge = 230.0f;

    private final String[] characterNames = {"\u30af\u30e9\u30a4\u30c9", "\u30de\u30c6\u30a3\u30a2\u30b9", "\uff21\u30b8\u30a7\u30a4", "\u30b7\u30ea\u30eb", "\u30ad\u30fc\u30b9"};
    private final int characterCount = characterNames.length;
    /**
     * The name takes the one-based character number padded to two digits, then a level digit. The
     * first character with levelTwo gives stmcs012.png, and its pressed variant gives
     * stmcs012n.png.
     */
    private final String imageNameFormat = "stmcs%02d%d.png";
    private final String pressedImageNameFormat = "stmcs%02d%dn.png";
    private final int constantOne = 1;
    private final int constantTwo = 2;
    private final int constantOneAlt = 1;
    private final int constantZero = 0;
    private final int constantNegOne = -1;
    private int[] itemIds = new int[characterCount];

    private final String indexFormat = "%d02";
    private final int dataId = 10900;
    private final int[] chapterIds = new int[]{10200, 10300, 10400, 10500};

    /**
     * Index into characterNames that dialogs 110002 and 110004 put into their message; it is not
     * set in onCreate, so it must hold a value from 0 to 4 before those dialogs are shown.
     */
    int selectedIndex;
    /**
     * Parallel arrays with one slot per character, filled in onCreate and recycled and nulled in
     * onDestroy.
     */
    ImageView[] imageViews = new ImageView[characterCount];
    private RelativeLayout[] itemLayouts = new RelativeLayout[characterCount];
    Bitmap[] normalBitmaps = new Bitmap[characterCount];
    Bitmap[] pressedBitmaps = new Bitmap[characterCount];
    private int baseId;
    int stage;

    private static RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * Unless the root activity reference holds a TitleActivity, this clears window flag 128
     * (FLAG_KEEP_SCREEN_ON) and starts main with mode 2. It also sets FLAG_ACTIVITY_CLEAR_TOP
     * (67108864), which brings an existing main to the top and removes activities above it. In
     * every case this activity then finishes.
     */
    final void returnToMainMenu() {
        if (rootActivityRef.get() == null || !(rootActivityRef.get() instanceof TitleActivity)) {
            getWindow().clearFlags(128);
            Intent intent = new Intent(getApplicationContext(), main.class);
            intent.putExtra("mode", constantTwo);
            intent.setFlags(67108864);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Action 1 is ACTION_UP and key code 4 is KEYCODE_BACK, so only the release of Back acts.
        // The superclass is never called and every key returns false.
        if (keyEvent.getAction() == 1 && keyEvent.getKeyCode() == 4) {
            returnToMainMenu();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flag 1024 is FLAG_FULLSCREEN and feature 1 is FEATURE_NO_TITLE. The feature has to be
        // requested before setContentView below, which would otherwise make the request throw.
        getWindow().addFlags(1024);
        requestWindowFeature(1);
        stage = 1;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Text sizes are divided by scaledDensity and then set in dip units. With a font scale of
        // 1 the two cancel, so the drawn size is screenScale × base px: with screenScale 1.5 the title
        // is 63 px.
        float scaledDensity = metrics.scaledDensity;
        titleTextSize = (density * 42.0f) / scaledDensity;
        headerTextSize = (density * 38.0f) / scaledDensity;
        buttonTextSize = (density * 28.0f) / scaledDensity;
        noteTextSize = (density * 22.0f) / scaledDensity;
        // With screenScale 1.0, each item is 230 px wide and holds a 224 × 532 thumbnail, and 108 px
        // is taken off the content width.
        previewWidth = (int) (density * mediumSize);
        sideMargin = (int) (density * widthMedium);
        thumbWidth = (int) (density * widthXLarge);
        thumbHeight = (int) (density * heightLarge);
        itemWidth = (int) (density * heightXLarge);

        rootLayout = new RelativeLayout(appContext);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        setContentView(rootLayout);

        // Added first, so it is drawn beneath every later child of rootLayout; CENTER_CROP fills
        // the screen and crops whatever overflows.
        ImageView backgroundImage = new ImageView(appContext);
        rootLayout.addView(backgroundImage, new RelativeLayout.LayoutParams(matchParentSize, matchParentSize));
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AdvRun.loadImage(backgroundImage, backgroundImageName);

        // Raw display width. With a 1280 px screen and screenScale 1.0, the centred content layout
        // is 1280 − 108 = 1172 px wide.
        int screenWidth = ((WindowManager) getSystemService("window")).getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams contentLayoutParams = createLayoutParams(screenWidth - sideMargin, matchParentSize);
        // Rule 13 is CENTER_IN_PARENT, used again below for the thumbnail row and for each
        // thumbnail inside its item.
        contentLayoutParams.addRule(13);

        RelativeLayout contentLayout = new RelativeLayout(appContext);
        rootLayout.addView(contentLayout, contentLayoutParams);

        TextView titleView = new TextView(appContext);
        titleView.setTextColor(whiteColor);
        titleView.setText(titleText);
        titleView.setTextSize(1, titleTextSize);
        // Added without layout params, so the title sits at the top-left corner of the centred
        // content layout.
        contentLayout.addView(titleView);

        RelativeLayout scrollContainer = new RelativeLayout(appContext);
        RelativeLayout.LayoutParams scrollLayoutParams = createLayoutParams(wrapContentSize, wrapContentSize);
        scrollLayoutParams.addRule(13);
        // The row is a child of rootLayout, not of the content layout, and wraps its items, so it
        // is centred on the whole screen. Five 230 px items side by side make it 1150 px wide at
        // screenScale 1.0.
        rootLayout.addView(scrollContainer, scrollLayoutParams);

        baseId = GameFileStore.isUnlocked(dataId);
        byte[][] imageData = new byte[characterCount][];
        byte[][] pressedImageData = new byte[characterCount][];
        RelativeLayout.LayoutParams[] imageLayoutParams = new RelativeLayout.LayoutParams[characterCount];
        RelativeLayout.LayoutParams[] scrollItemParams = new RelativeLayout.LayoutParams[characterCount];

        for (int i = 0; i < characterCount; i++) {
            int localBaseId = baseId;
            imageData[i] = GameFileStore.readFile(String.format(imageNameFormat, i + constantOneAlt, levelTwo));
            pressedImageData[i] = GameFileStore.readFile(String.format(pressedImageNameFormat, i + constantOneAlt, levelTwo));

            // If either image of any character is missing, dialog 110001 is shown and onCreate
            // stops. Items built so far stay in the row, but the note and the return button are
            // never added. onDestroy skips the null slots this leaves.
            if (imageData[i] == null || pressedImageData[i] == null) {
                showDialog(110001);
                return;
            }

            // The decoded bitmaps stay in the fields for onDestroy to recycle. The byte arrays are
            // set to null right after decoding.
            normalBitmaps[i] = BitmapFactory.decodeByteArray(imageData[i], constantZero, imageData[i].length);
            pressedBitmaps[i] = BitmapFactory.decodeByteArray(pressedImageData[i], constantZero, pressedImageData[i].length);
            pressedImageData[i] = null;
            imageData[i] = null;

            imageViews[i] = new ImageView(appContext);
            imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViews[i].setImageBitmap(normalBitmaps[i]);

            imageLayoutParams[i] = createLayoutParams(thumbWidth, thumbHeight);
            imageLayoutParams[i].addRule(13);

            itemLayouts[i] = new RelativeLayout(appContext);
            // Ids run from 1 to characterCount, so id i belongs to the item at index i - 1. The
            // RIGHT_OF rule (1) below and both anchors of the info layout depend on this
            // numbering.
            itemLayouts[i].setId(i + constantOneAlt);
            itemLayouts[i].addView(imageViews[i], imageLayoutParams[i]);
            // Each item gets its own listener instance, bound to this activity.
            itemLayouts[i].setOnTouchListener(new ImageTouchListener(this));

            scrollItemParams[i] = createLayoutParams(itemWidth, wrapContentSize);
            // Each item after the first sits to the right of the previous one
            if (i != 0) {
                scrollItemParams[i].addRule(1, i);
            }

            scrollContainer.addView(itemLayouts[i], scrollItemParams[i]);
        }

        RelativeLayout.LayoutParams infoLayoutParams = createLayoutParams(wrapContentSize, wrapContentSize);
        // 3 is BELOW and 7 is ALIGN_RIGHT, both anchored to the last item. characterCount and the
        // literal 5 name the same view only while there are five names. The top margin is 18 ×
        // screenScale px.
        infoLayoutParams.addRule(3, characterCount);
        infoLayoutParams.addRule(7, 5);
        infoLayoutParams.setMargins(offsetA, (int) (18.0d * density), offsetA, offsetA);

        RelativeLayout infoLayout = new RelativeLayout(appContext);
        scrollContainer.addView(infoLayout, infoLayoutParams);

        TextView noteView = new TextView(appContext);
        noteView.setTextColor(grayColor);
        noteView.setText("\u203b\u5404\u30ad\u30e3\u30e9\u30af\u30bf\u30fc\u306e\u30b9\u30c8\u30fc\u30ea\u30fc\u306f\u300c\u30b7\u30e7\u30c3\u30d7\u300d\u3088\u308a\u3054\u8cfc\u5165\u3044\u305f\u3060\u3051\u307e\u3059\u3002");
        noteView.setTextSize(1, noteTextSize);
        infoLayout.addView(noteView);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(wrapContentSize, wrapContentSize);
        // Rules 9 and 12 are ALIGN_PARENT_LEFT and ALIGN_PARENT_BOTTOM, pinning the return button
        // to the bottom-left of the screen.
        buttonLayoutParams.addRule(9);
        buttonLayoutParams.addRule(12);

        RelativeLayout buttonLayout = new RelativeLayout(appContext);
        rootLayout.addView(buttonLayout, buttonLayoutParams);

        Button returnButton = new Button(appContext);
        returnButton.setTextSize(1, buttonTextSize);
        returnButton.setText("\uff80\uff72\uff84\uff99");
        returnButton.setOnClickListener(new IndexClickListener(this));
        buttonLayout.addView(returnButton);
    }

    /**
     * Each listed id builds its dialog through a helper listener class bound to this activity, and
     * any other id falls through to the superclass. Ids 110002 and 110004 start their message with
     * characterNames[selectedIndex]. Id 110003 passes null as its second label and false as its
     * last argument.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 110001:
                dialog = new IndexDialogListener(this, "\u30d5\u30a1\u30a4\u30eb\u304c\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002\n\u8a2d\u5b9a\u753b\u9762\u3088\u308a\u300c\u30d5\u30a1\u30a4\u30eb\u7ba1\u7406\u21d2\u66f4\u65b0\u30c1\u30a7\u30c3\u30af\u300d\u3092\u884c\u306a\u3063\u3066\u4e0b\u3055\u3044\u3002", "OK").createDialog(this);
                break;

            case 110002:
                dialog = new ReturnToMainListener(this,
                        characterNames[selectedIndex] + "の章を始めます。よろしいですか？",
                        "はい", "いいえ").createDialog(this);
                break;
            case 110003:
                dialog = new IndexNoopListener(this).createDialog(this,
                        "\u3053\u3061\u3089\u306e\u7ae0\u306f\u672a\u8cfc\u5165\u3067\u3059\u3002\n\u8cfc\u5165\u306f\u30bf\u30a4\u30c8\u30eb\u306e\u30b7\u30e7\u30c3\u30d7\u304b\u3089\u884c\u3048\u307e\u3059",
                        "はい", null, false);
                break;
            case 110004:
                dialog = new MainModeListener(this, characterNames[selectedIndex] + "\u306e\u7ae0\u306f\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\n\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u3057\u307e\u3059\u304b\uff1f\n\u203b\u6ce8\u610f\u203b\n\u3053\u3061\u3089\u306e\u30c7\u30fc\u30bf\u306b\u3064\u304d\u307e\u3057\u3066\u306f\u3001\u30dc\u30a4\u30b9\u30c7\u30fc\u30bf\u91cf\u304c\u5927\u304d\u3044\u305f\u3081\n\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u304c\u5b8c\u4e86\u3059\u308b\u307e\u3067\u306b\u9577\u6642\u9593\u304b\u304b\u308b\u5834\u5408\u304c\u3054\u3056\u3044\u307e\u3059\u3002\n\u3054\u6ce8\u610f\u304f\u3060\u3055\u3044\u3002", "はい", "いいえ").createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Both bitmap sets are recycled and their slots nulled, then each image view's drawable is
        // cleared, then the three arrays themselves are dropped. The per-slot null checks let this
        // run after onCreate stopped early on a missing file.
        for (int i = 0; i < characterCount; i++) {

            if (normalBitmaps != null && normalBitmaps[i] != null) {
                normalBitmaps[i].recycle();
                normalBitmaps[i] = null;
            }
            if (pressedBitmaps != null && pressedBitmaps[i] != null) {
                pressedBitmaps[i].recycle();
                pressedBitmaps[i] = null;
            }
            if (imageViews != null && imageViews[i] != null) {
                imageViews[i].setImageDrawable(null);
                imageViews[i] = null;
            }
        }
        pressedBitmaps = null;
        normalBitmaps = null;
        imageViews = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The flag is tested before it is reset, and the activity finishes here only if it is not
        // already finishing.
        if (finishOnResume && !isFinishing()) {
            finish();
        }
        finishOnResume = false;
    }

}
