/*
 * Adapts a list of save slots into rows for the save screen. The constructor reads the display
 * metrics and the row container from the SaveDataManager held in the static screenRef, so that
 * reference must be set first. From them it derives the text sizes and the rowCount that getItemId
 * uses. getView refills a recycled SaveRowView or builds a new one, and every row it returns gets
 * a fresh highlight background.
 */
package jp.co.alnovio.isw;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;

import jp.co.alnovio.common.GameFileStore;

public final class ChapterListAdapter extends BaseAdapter {
    /**
     * A WeakReference does not keep the activity from being collected; once it is cleared, get()
     * returns null and the casts in this class throw.
     */
    public static WeakReference screenRef;

    private final int noneValue = -1;
    private final int wrapContent = -2;
    private final int fullWidth = 864;
    
    int rowWidth = 0;
    private final int cellHeight = 207;
    int cellGap = 0;
    final int thumbWidth = 147;
    int thumbHeight;
    
    float titleSize;
    float chapterSize;
    float subtitleSize;
    float dateSize;
    
    private final String thumbnailPattern = "stmic%02d0.png";
    private final String defaultThumbnail = "stmic001.png";
    final String[] chapterTitles = new String[] {"プロローグ", "Chapter%d", "Chapter%d クライド", "Chapter%d マティアス", "Chapter%d Ａジェイ", "Chapter%d シリル", "Chapter%d キース", "Chapter%d レオノーレ"};
    
    float baseSize = GameFileStore.screenScale;
    
    final String newSaveLabel = "新規セーブデータ";
    
    private final int activeState = 1;
    final int idleTextColor = 0xFF332819;
    
    private Context context;
    private List items;
    private int rowCount = 0;
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    
    public ChapterListAdapter(Context context, List<SaveSlot> slots) {
        super();
        this.context = context;
        this.items = slots;
        
        DisplayMetrics dm = new DisplayMetrics();
        SaveDataManager screen = (SaveDataManager)screenRef.get();
        screen.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scaledDensity = dm.scaledDensity;
        this.rowWidth = this.fullWidth;
        this.cellGap = this.cellHeight;
        this.thumbHeight = this.thumbWidth;
        // Dividing by scaledDensity converts pixels to sp: with baseSize 1.5 and scaledDensity 2,
        // the title size is 42 × 1.5 / 2 = 31.5 sp, which is 63 px.
        this.titleSize = 42f * this.baseSize / scaledDensity;
        this.chapterSize = 38f * this.baseSize / scaledDensity;
        this.subtitleSize = 34f * this.baseSize / scaledDensity;
        this.dateSize = 28f * this.baseSize / scaledDensity;
        
        // Number of rows that fit between the container's top and the 720px screen height
        ViewGroup scrollView = ((SaveDataManager)screenRef.get()).getRowContainer();
        // A container top of 100 leaves 620 px; 620 / 207 is 2 with 206 left over, so rowCount
        // rounds up to 3. A top of 720 or more yields 0.
        int maxHeight = 720 - scrollView.getTop();
        this.rowCount = maxHeight / this.cellGap;
        if(maxHeight % this.cellGap > 0) {
            ++this.rowCount;
        }
    }
    
    /**
     * StateListDrawable uses the first state set a view matches, so the empty set, which matches
     * everything, stays last. Pressed rows in a focused, enabled window and selected rows get the
     * translucent highlight; all other rows stay transparent.
     */
    private static Drawable createRowBackground() {
    	ColorDrawable transparent = new ColorDrawable(0);
    	ColorDrawable highlight = new ColorDrawable(0x4D369EB2);
        
    	StateListDrawable bg = new StateListDrawable();
    	bg.addState(new int[]{ android.R.attr.state_window_focused, android.R.attr.state_enabled, android.R.attr.state_pressed }, highlight);
    	bg.addState(new int[]{ android.R.attr.state_selected }, highlight);
    	bg.addState(new int[]{ android.R.attr.state_focused, android.R.attr.state_window_focused, android.R.attr.state_enabled }, transparent);
    	bg.addState(new int[]{  }, transparent);
    	return bg;
    }

    // The image is picked by the hundreds of the given number; 0 uses the default image
    static byte[] loadThumbnail(int number) {
        // Integer division drops the last two digits: 250 reads "stmic020.png", while any number
        // from 0 to 99 reads the default image.
        int imageIndex = number / 100;
        return GameFileStore.readFile(imageIndex == 0 ? "stmic001.png"
                : String.format("stmic%02d0.png", Integer.valueOf(imageIndex)));
    }

    /**
     * Dismissing this alert finishes the save screen.
     */
    void showImageLoadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder((SaveDataManager)screenRef.get());
        builder.setMessage("\u753b\u50cf\u304c\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093\u3002\n\u8a2d\u5b9a\u753b\u9762\u3088\u308a\u300c\u30d5\u30a1\u30a4\u30eb\u7ba1\u7406\u21d2\u66f4\u65b0\u30c1\u30a7\u30c3\u30af\u300d\u3092\u884c\u306a\u3063\u3066\u4e0b\u3055\u3044\u3002");
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new ChapterDismissListener(this));
        dialog.show();
    }
    
    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
    	// Besides returning the position, this restyles the container child at position modulo
    	// rowCount, which needs rowCount above zero; position 5 with 3 rows touches child 2.
    	View rowLayout = ((SaveDataManager)screenRef.get()).getRowContainer().getChildAt(position % this.rowCount);
        rowLayout.setBackgroundDrawable(ChapterListAdapter.createRowBackground());
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SaveSlot slot = (SaveSlot)this.items.get(position);
        SaveRowView rowView = null;
        // A non-null recycled view must be a SaveRowView; it is refilled with the slot instead of
        // being rebuilt.
        if(convertView != null) {
            ((SaveRowView)convertView).setSaveSlot(slot);
        } else {
            rowView = new SaveRowView(this, this.context, slot.chapter, slot.timestamp, slot.title, slot.slot);
            convertView = rowView;
        }

        convertView.setBackgroundDrawable(ChapterListAdapter.createRowBackground());
        return convertView;
    }
}
