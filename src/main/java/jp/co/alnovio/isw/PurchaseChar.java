/*
 * Shows a purchase screen that pages through five entries: an all-chapters bundle and chapters 2
 * to 5, each with a thumbnail, a name, a synopsis and a buy button. Two page views sit in a
 * ViewFlipper and are reused. Each swipe toggles selectedButton, moves pageIndex with wrap-around
 * and refills the incoming view from the parallel arrays. Button state comes from GameFileStore
 * unlock checks, which refreshPurchaseStates folds into a per-page state that picks a label from
 * buttonLabels and sets clickability. Prices come from SharedPreferences, or from the static
 * prices array when a dialog event arrives, and are cached back there.
 */
package jp.co.alnovio.isw;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import jp.co.alnovio.common.ActivityResultHandler;
import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.OHActivity;

// Purchase screen for the story chapters.
public class PurchaseChar extends OHActivity implements View.OnTouchListener {

  float smallTextSize;
  float buttonTextSize;
  float noteTextSize;
  int pageIndex = 0;
  PurchaseBuyListener buyListener;

  private final float baseThumbWidth = 350f;
  private final float baseGap = 100f;
  private final float baseHeight = 360f;
  private final float basePanelWidth = 450f;
  private final float baseImageWidth = 900f;
  private final float baseSideWidth = 108f;
  private final float baseCellHeight = 450f;
  private final float baseLeftLimit = 200f;
  private final float baseRightLimit = 1080f;
  private final int colorWhite = 0xFFFFFFFF;
  private final int colorGray = 0xFF332819;
  private final int colorGrayAlt = 0xFF332819;
  private final int colorDark = 0xFF202020;
  private final int colorGrayMid = 0xFF332819;
  private final int colorLightGray = 0xFF666666;
  /**
   * Index 0 prices label slot 0 and index 1 prices label slot 4 of buttonLabels; the same order
   * builds the "price-" preference keys.
   */
  public static final String[] productIds =
    {"isw_story_chapter2", "isw_story_all_chapters"};

  /**
   * Filled from outside this class; when set, onDialogEvent reads one entry per product id, so it
   * needs at least productIds.length entries.
   */
  public static String[] prices = null;

  /**
   * Unlock ids per page, parallel to chapterNumbers, chapterNames and chapterDescriptions: index 0
   * is the bundle, and 1 to 4 are chapters 2 to 5.
   */
  private final int[] itemIds =
    {10900, 10200, 10300, 10400, 10500};
  /**
   * Fed to chapterImageFormat, so page 0 loads stmpc2000.png and page 1 loads stmpc0200.png.
   */
  private final int[] chapterNumbers = {20, 2, 3, 4, 5};

  private final String purchaseLabel = "購入";
  int cellWidth;
  int imageWidth;
  private int sideWidth;
  int cellHeight;
  int thumbWidth;
  int gapWidth;
  int panelHeight;
  private float titleTextSize;
  private float bodyTextSize;

  private int buttonMargin;
  private ImageView backgroundView;

  private final String backgroundImage = "stmbg013.jpg";
  private final String chapterImageFormat = "stmpc%02d00.png";

  final String[] chapterNames =
    {"All Chapters", "Chapter2", "Chapter3", "Chapter4", "Chapter5"};

  private final int firstIndex = 0;
  private final int chapterCount = chapterNames.length;

  /**
   * Exclusive upper bound: refreshPurchaseStates groups the unlock values 0 and 1 together by
   * testing below it.
   */
  private final int maxState = 2;
  private ViewFlipper chapterFlipper;

  private float touchDownX;
  private float touchDownY;

  /**
   * Sized for every page, yet only slots 0 and 1 are ever created, matching the two flipper views.
   */
  private PurchaseItemView[] pageViews = new PurchaseItemView[chapterCount];
  final String[] chapterDescriptions = {

      // まとめ購入の解説文
      "Chapter2～5全章が一括ダウンロードできる\nセットです！\n\n★Chapter2以降は各キャラクターのルートに\n分かれて物語が展開！\n\n★エンディングは各キャラクター2種類！",

      // Chapter2の解説文
      "―あらすじ―\n　ＩＳＷの生徒会、ソサエティの一員になった\n主人公。雑用係に任命され、忙しい日々を過ご\nす中、メンバーとの距離は縮まってゆく。\nいよいよ中間試験、夏季休暇を迎えることに\nなった主人公。そのパートナーは……。\nそして、学園に隠された“秘密”とは――？\n\n★Chapter2以降は各キャラクターのルートに\n分かれて物語が展開されます！",

      // Chapter3の解説文
      "―あらすじ―\n　中間試験の結果が発表された。それぞれの\n結果を受け止め、また勉強に勤しむ日々が続く。\nそんな中、ISW祭の時期がやってきた。\n主人公たちが所属するソサエティからも出し物\nをすることになったが……。\n\n★Chapter3では、より深くキャラクターたちの\n様々な人間模様が展開されます！",

      // Chapter4の解説文
      "―あらすじ―\n　季節は移ろいゆき、冬。聖誕祭の時期を\n迎えた主人公。クラルス王国では聖誕祭を\n家族と祝う習慣があり、家族のいない主人公は\n“大切な人“と過ごしたいと思うが……。\n　かけがえのない時間を過ごしてきた人々の\n想いが交差する――。\n\n★Chapter4ではキャラクターたちの胸に秘めた\n想いが垣間見えます！",

      // Chapter5の解説文
      "―あらすじ―\n　聖誕祭休暇も終わり、帰郷していたメンバー\nとも再会し喜ぶ主人公。そして迫る卒業試験。\n結果によって卒業後の“未来”が決まる。\nそして試験を終えた後に迎える“別れ”と\n“旅立ち”\n動き出した運命、それぞれの結末は――。\n\n★エンディングは各キャラクター2種類！"
  };
  /**
   * Indexed by purchase state plus one, so state -1 picks slot 0 and state 3 picks slot 4; slots 0
   * and 4 get cached prices appended.
   */
  private String[] buttonLabels = {
    "購入", "購入済み", "購入済み", "購入できません", "購入"
  };

  private boolean pricesLoaded = false;

  private final int stateNone = 0;
  private final int stateOwned = 2;
  private final int stateUnavailable = 3;

  /**
   * One entry per flipper view, indexed by selectedButton, as are thumbarr, buttons and
   * statusTexts below.
   */
  Button[] titleTexts = new Button[2];

  ImageView[] thumbarr = new ImageView[2];

  TextView[] buttons = new TextView[2];

  TextView[] statusTexts = new TextView[2];
  /**
   * Raw GameFileStore.checkUnlock values per page, rewritten by refreshPurchaseStates.
   */
  int[] purchaseStates = new int[chapterCount];
  private byte[][] imageBytes = new byte[chapterCount][];
  Bitmap[] thumbBitmaps = new Bitmap[chapterCount];

  // 購入対象のアイテムID
  int currentItemId = itemIds[0];

  /**
   * Read once when the activity is built; every pixel size and text size in onCreate is multiplied
   * by it.
   */
  private final float scale = GameFileStore.screenScale;
  boolean leaving = false;
  /**
   * Which of the two flipper views is showing; toggled on every page change.
   */
  private int selectedButton = 0;
  private final float baseButtonMargin = 30f;
  private Animation inLeftAnim;
  private Animation inRightAnim;
  private Animation outLeftAnim;
  private Animation outRightAnim;

  /**
   * Sets leaving first so that the onPause and onRestart calls this exit triggers neither finish
   * again nor set a result. If the root activity is the title screen, finishing is enough.
   * Otherwise main starts with mode 2 and FLAG_ACTIVITY_CLEAR_TOP, which clears activities above
   * an existing main instance.
   */
  final void exitToMain() {

    this.leaving = true;

    if (rootActivityRef.get() != null
        && rootActivityRef.get() instanceof TitleActivity)
     {
      finish();
    } else {

      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      Intent i = new Intent(getApplicationContext(), main.class);
      i.putExtra("mode", 2);
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
    }
  }

  static RelativeLayout.LayoutParams
    createLayoutParams(int width, int height) {
    return new RelativeLayout.LayoutParams(width, height);
  }

  /**
   * Cached prices are read on each call until the chapter 2 price is found, and pricesLoaded then
   * stops further reads. The bundle price is optional; without it, slot 4 keeps plain 購入. States
   * are then recomputed, and states 0, 1 and 2 map to slots 1 to 3 with the button unclickable,
   * while -1 and 3 leave it clickable.
   */
  void updateButton(Button button, int chapterIndex) {
    if (!pricesLoaded) {

      SharedPreferences prefStore =
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

      String price = prefStore.getString("price-" + productIds[0], null);

      if (price != null) {

        buttonLabels[0] = purchaseLabel + "（" + price + "）";
        price = prefStore.getString("price-" + productIds[1], null);
        if (price != null) {
          buttonLabels[4] = purchaseLabel + "（" + price + "）";
        }
        pricesLoaded = true;
      }
    }

    refreshPurchaseStates();

    button.setText(buttonLabels[purchaseStates[chapterIndex] + 1]);

    if (purchaseStates[chapterIndex] + 1 > 0
        && purchaseStates[chapterIndex] + 1 <= stateUnavailable) {
      button.setClickable(false);
    } else {
      button.setClickable(true);
    }
  }

  /**
   * If the bundle's raw value is 0 or 1, chapters 2 to 5 all become 2. Otherwise, walking from
   * chapter 5 down to chapter 2, each chapter whose preceding chapter has a negative raw value
   * becomes 2, and chapters valued 0 or 1 are counted; the bundle becomes 3 when none were
   * counted, else 2.
   */
  private void refreshPurchaseStates() {
    for (int i = 0; i < chapterCount; i += 1) {
      this.purchaseStates[i] =
        GameFileStore.checkUnlock(this.itemIds[i]);
    }

    if (purchaseStates[0] >= 0 && purchaseStates[0] < maxState) {
      for (int i = 1; i < chapterCount; i += 1) {
        this.purchaseStates[i] = stateOwned;
      }
    } else {

      int unpurchasedCount = 0;

      // Walking downward keeps purchaseStates[i - 1] at its raw value when chapter i reads it, and
      // the count sees each chapter before it may be overwritten.
      for (int i = chapterCount - 1; i > 0; i -= 1) {
        if (purchaseStates[i] >= 0 && purchaseStates[i] < maxState) {
          unpurchasedCount++;
        }
        // Chapter 2 (i == 1) is never forced. Example: raw values {-1,-1,-1,-1,-1} leave chapter 2
        // at -1, set chapters 3 to 5 to 2 and count 0, so the bundle gets 3; the bundle and
        // chapter 2 stay clickable with prices.
        boolean flag = i > 1 && purchaseStates[i - 1] < 0;

        if (flag) {
          this.purchaseStates[i] = stateOwned;
        }
      }

      this.purchaseStates[0] = (unpurchasedCount == 0) ? stateUnavailable : stateOwned;
    }
  }

  /**
   * Returns true when it showed a dialog and false when the caller may leave. Any chapter reading
   * 0 shows download prompt 107005 at once. Otherwise, when the bundle reads 0, the prompt appears
   * only if no chapter read above 0; a non-zero bundle value returns false.
   */
  final boolean needsPurchaseConfirm() {
    boolean result = true;
    int ownedCount = 0;
    int i = 1;

    for (; i < this.chapterCount; i += 1) {
      if (GameFileStore.isUnlocked(this.itemIds[i]) == 0) {
        showDialog(107005);
        return result;
      }
      if (GameFileStore.isUnlocked(this.itemIds[i]) > 0) {
        ownedCount++;
      }
    }

    if (GameFileStore.isUnlocked(this.itemIds[0]) == 0) {
      if (ownedCount != 0) {
        result = false;
      } else {
        showDialog(107005);
      }
    } else {
      result = false;
    }

    return result;
  }

  public final void showPurchaseConfirm() {
    showDialog(107001);
    return;
  }

  /**
   * Events 200, 30000 and 30001 take prices from the static array when it is set, store them under
   * the "price-" keys with a synchronous commit, and relabel the visible page's button. Event
   * 40000 opens end with mode 1.
   */
  @Override
  public final void onDialogEvent(int eventType) {

    switch (eventType) {

      case 200:
      case 30000:
      case 30001:

        if (prices != null) {
          buttonLabels[0] = purchaseLabel + "（" + prices[0] + "）";
          buttonLabels[4] = purchaseLabel + "（" + prices[1] + "）";

          SharedPreferences prefStore = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

          SharedPreferences.Editor editor = prefStore.edit();

          for (int i = 0; i < (productIds).length; i += 1) {
            editor.putString("price-" + productIds[i], prices[i]);
          }

          editor.commit();
          pricesLoaded = true;
        }

        updateButton(this.titleTexts[selectedButton], pageIndex);

        break;

      case 40000:
         {
          Intent i = new Intent(getApplicationContext(), end.class);
          i.putExtra("mode", 1);
          startActivity(i);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Acts only on key-up (action 1) of the back key (code 4), leaving through exitToMain unless
   * needsPurchaseConfirm showed a dialog. Returns false for every key.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == 1) {

      switch (event.getKeyCode()) {

        case 4:

          if (!needsPurchaseConfirm()) {

            exitToMain();
          }
          break;
      }

    }
    return false;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Feature 1 is no-title, and it has to be requested before setContentView below.
    requestWindowFeature(1);

    inLeftAnim =
      AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_from_left);
    inRightAnim =
      AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_from_right);
    outLeftAnim =
      AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_to_left);
    outRightAnim =
      AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_to_right);

    WindowManager v = (WindowManager) getSystemService("window");

    Display display = v.getDefaultDisplay();

    DisplayMetrics displayMetrics = new DisplayMetrics();

    Display display2 = getWindowManager().getDefaultDisplay();
    display2.getMetrics(displayMetrics);

    float displayScaledDensity = displayMetrics.scaledDensity;

    // With scale 1.5, the thumbnail is 525 px wide and a cell 675 px.
    this.thumbWidth = (int) (350f * scale);

    this.gapWidth = (int) (100f * scale);

    this.panelHeight = (int) (360f * scale);

    this.cellWidth = (int) (scale * 450f);

    this.imageWidth = (int) (900f * scale);

    this.sideWidth = (int) (108f * scale);

    this.cellHeight = (int) (scale * 450f);

    // Sizes are divided by scaledDensity and then set in dip units (unit 1), so the drawn size is
    // close to base times scale when density equals scaledDensity. Example: scale 1.5 and density
    // 2 give a 31.5 dip, 63 px title.
    this.titleTextSize = 42f * scale / displayScaledDensity;
    this.bodyTextSize = 38f * scale / displayScaledDensity;
    this.smallTextSize = 34f * scale / displayScaledDensity;
    this.buttonTextSize = 28f * scale / displayScaledDensity;
    this.noteTextSize = 22f * scale / displayScaledDensity;

    // Edge strips for tap page turns in onTouch; with scale 1 they are x ≤ 200 and x ≥ 1080.
    this.leftSwipeLimit = 200f * scale;
    this.rightSwipeLimit = 1080f * scale;

    this.buttonMargin = (int) (30f * scale);

    // A file that can't be read leaves its bitmap null, so that page shows no thumbnail.
    for (int i = 0; i < chapterCount; i += 1) {

      this.imageBytes[i] =
        GameFileStore.readFile(String.format(chapterImageFormat, chapterNumbers[i]));

      if (this.imageBytes[i] != null) {

        this.thumbBitmaps[i] = BitmapFactory.decodeByteArray(this.imageBytes[i], 0, this.imageBytes[i].length);
      }
    }

    this.buyListener = new PurchaseBuyListener(this);

    RelativeLayout rootLayout = new RelativeLayout(getApplicationContext());

    setContentView(rootLayout);

    this.backgroundView = new ImageView(getApplicationContext());

    AdvRun.loadImage(this.backgroundView, backgroundImage);

    this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    rootLayout.addView(this.backgroundView,
      createLayoutParams(-1, -1));

    // Content is screen width minus the side strip; rule 14 centers it horizontally.
    int centerWidth = display.getWidth() - this.sideWidth;
    RelativeLayout.LayoutParams contentParams = createLayoutParams(centerWidth, -1);

    contentParams.addRule(14);

    RelativeLayout contentLayout = new RelativeLayout(getApplicationContext());

    rootLayout.addView(contentLayout, contentParams);

    TextView titleText = new TextView(getApplicationContext());

    titleText.setText("購入");

    titleText.setTextSize(1, this.titleTextSize);

    titleText.setTextColor(colorWhite);

    contentLayout.addView(titleText);

    // Added to the root at full size, so it receives touches across the whole screen and passes
    // them to onTouch.
    this.chapterFlipper = new ViewFlipper(getApplicationContext());

    this.chapterFlipper.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

    this.chapterFlipper.setOnTouchListener(this);

    rootLayout.addView(this.chapterFlipper);

    // Only two views are built; all five entries are shown by refilling these two as pages turn.
    for (int i = 0; i < 2; i += 1) {
      this.pageViews[i] = new PurchaseItemView(this, getApplicationContext(), i);

      this.chapterFlipper.addView(this.pageViews[i]);
    }

    RelativeLayout.LayoutParams leftButtonParams =
      new RelativeLayout.LayoutParams(-2, -2);
    // Rules 9 and 12 pin the button box to the bottom-left corner.
    leftButtonParams.addRule(9);
    leftButtonParams.addRule(12);

    RelativeLayout buttonLayout = new RelativeLayout(appContext);

    rootLayout.addView(buttonLayout, leftButtonParams);

    Button backButton = new Button(appContext);

    backButton.setTextSize(1, this.buttonTextSize);

    backButton.setText("戻る");

    backButton.setOnClickListener(new PurchaseClickListener(this));

    buttonLayout.addView(backButton);

    TextView noteText = new TextView(getApplicationContext());

    noteText.setTextSize(1, this.noteTextSize);

    noteText.setTextColor(colorGrayAlt);

    noteText.setText("＊All ChaptersはChapter2未購入時のみ購入可能です。\n＊個別購入の場合はChapter2から順番に購入下さい。");
    RelativeLayout.LayoutParams noteParams =
      createLayoutParams(-2, -2);
    noteParams.addRule(12);
    // Bottom-aligned, starting one button margin right of the content center.
    noteParams.setMargins(centerWidth / 2 + this.buttonMargin, 0, 0, 0);
    rootLayout.addView(noteText, noteParams);

  }

  /**
   * 107001 confirms a purchase, 107005 offers the download with a long-duration warning, and
   * 107006 says the second part can be bought only after the first. Other ids go to the
   * superclass.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog = null;

    switch (dialogId) {

      case 107001:
         {
          String message = "購入しますか？";
          dialog =
            new PurchaseSaveAction(this, message,

                "はい", "いいえ")

                .createDialog(this, false);
        }
        break;

      case 107005:
         {
          String message =
            "購入したシナリオのダウンロードを行いますか？\n※注意※\nこちらのデータにつきましては、ボイスデータ量が大きいため\nダウンロードが完了するまでに長時間かかる場合がございます。\nご注意ください。";

          dialog =
            new PurchaseMainAction(this, message,

                "はい", "いいえ")

                .createDialog(this, true);
        }
        break;

      case 107006:
        dialog =
          new PurchaseNoopAction(this)
              .createDialog(this, "後編は前編をご購入後、購入可能となります。", "はい", null, false);
        break;

      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }

    return dialog;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Refreshes the visible page's label, then closes the screen unless exitToMain is underway, so
   * moving away by any other route ends it.
   */
  @Override
  public void onPause() {
    super.onPause();

    updateButton(this.titleTexts[selectedButton], pageIndex);

    if (!this.leaving) {
      if (!isFinishing()) {
        finish();
      }
    }
  }

  /**
   * Returning after being stopped, without exitToMain having run, reports RESULT_OK (-1) and
   * closes.
   */
  @Override
  public void onRestart() {
    super.onRestart();
    if (!this.leaving) {
      setResult(-1);
      finish();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    ActivityResultHandler.onActivityResumed();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  private float leftSwipeLimit;
  private float rightSwipeLimit;

  /**
   * Down stores the start point and up classifies the gesture. Returning true for every event
   * keeps the up event arriving after down.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    int message = 0;
    switch (event.getAction()) {

      case MotionEvent.ACTION_UP:
         {
          float startX = this.touchDownX;
          float startY = this.touchDownY;
          float endX = event.getX();

          event.getY();

          // 1: previous page, 2: next page, 0: no page change
          int delta;
          // Tap zones come first: both ends in the left strip mean previous, and both in the right
          // strip mean next. Otherwise a drag over 10 px decides. With scale 1, 500 to 520 is
          // previous, 500 to 480 is next, and 500 to 505 changes nothing.
          if (startX <= this.leftSwipeLimit && endX <= this.leftSwipeLimit) {
            delta = 1;
          } else if (startX >= this.rightSwipeLimit && endX >= this.rightSwipeLimit) {
            delta = 2;
          } else if (startX + 10.0f < endX) {
            delta = 1;
          } else if (startX - 10.0f > endX) {
            delta = 2;
          } else {
            delta = 0;
          }

          // Toggling before updateButton makes the label update reach the view about to show.
          if (delta != 0) {
            if (selectedButton == 0) {
              selectedButton = 1;
            } else {
              selectedButton = 0;
            }
          }

          if (delta == 1) {
            this.chapterFlipper.setInAnimation(inLeftAnim);
            this.chapterFlipper.setOutAnimation(outRightAnim);
            this.chapterFlipper.showPrevious();

            // pageIndex wraps across all five entries, though the flipper only alternates between
            // its two views.
            if (pageIndex == 0) {
              pageIndex = chapterCount - 1;
            } else {
              pageIndex--;
            }

            updateButton(this.titleTexts[selectedButton], pageIndex);

            message = 1;

          } else if (delta == 2) {
            this.chapterFlipper.setInAnimation(inRightAnim);

            this.chapterFlipper.setOutAnimation(outLeftAnim);

            this.chapterFlipper.showNext();

            if (pageIndex == chapterCount - 1) {
              pageIndex = 0;
            } else {
              pageIndex += 1;
            }

            updateButton(this.titleTexts[selectedButton], pageIndex);

            message = 1;
          }

          // Fills the incoming view from the parallel arrays and records the item id to buy.
          if (message != 0) {
            currentItemId = itemIds[pageIndex];

            thumbarr[selectedButton].setImageBitmap(thumbBitmaps[pageIndex]);

            buttons[selectedButton].setText(chapterNames[pageIndex]);

            statusTexts[selectedButton].setText(chapterDescriptions[pageIndex]);
          }

          break;
        }

      case MotionEvent.ACTION_DOWN:
         {
          this.touchDownX = event.getX();
          this.touchDownY = event.getY();

          break;
        }
    }

    return true;
  }

}
