/*
 * Adapter that supplies OHListActivity's list rows from a list of VoiceItem entries. The
 * constructor derives row and text sizes from GameFileStore.screenScale and the display's
 * scaledDensity, and counts how many rows fit on screen. It reads the activity through the static
 * activityRef and divides by the static itemHeight, so activityRef must point at a live activity
 * and itemHeight must be above zero beforehand. getView builds a PageItemView only when no view is
 * recycled and leaves filling it to the activity's bindItemView.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.alnovio.common.GameFileStore;

final class PageAdapter extends BaseAdapter {
    /**
     * Weak, so holding the adapter does not keep the activity alive; the constructor dereferences
     * it without a null check.
     */
    public static WeakReference activityRef;
    /**
     * Static sizes read by PageItemView: itemWidth and itemHeight for the image, and rowWidth
     * minus itemWidth for the text block.
     */
    public static int itemWidth = 0;
    public static int itemHeight = 0;
    public static int rowWidth = 0;
    private Context context;
    private final int grayColor = -13424615;
    private final int baseItemHeight = 162;
    int blockHeight;
    private List items;
    private int scaledLabelHeight;
    private final int labelHeight = 33;
    private final int matchParent = -1;
    private float largeTextSize;
    float mainTextSize;
    private int rowCount = 0;
    private float scale = GameFileStore.screenScale;
    private final int selectedColor = -12938074;
    float smallTextSize;
    float tinyTextSize;
    private final int whiteColor = -1;
    private final int wrapContent = -2;

    public PageAdapter(Context context, List list) {
        this.context = context;
        this.items = list;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((OHListActivity) activityRef.get()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float scaledDensity = displayMetrics.scaledDensity;
        // Sizes scale from a base layout by screenScale, e.g. ratio 1.5 turns the 162 px row into
        // 243 px.
        this.blockHeight = (int) (162.0f * this.scale);
        this.scaledLabelHeight = (int) (33.0f * this.scale);
        // Each text size is the base pixel size times scale divided by scaledDensity, e.g. 38 ×
        // 1.5 / 1.5 = 38.
        this.largeTextSize = (42.0f * this.scale) / scaledDensity;
        this.mainTextSize = (38.0f * this.scale) / scaledDensity;
        this.smallTextSize = (34.0f * this.scale) / scaledDensity;
        this.tinyTextSize = (28.0f * this.scale) / scaledDensity;
        // number of rows that fit below the list's top edge, rounded up
        int bottom = 720 - ((OHListActivity) activityRef.get()).listView.getTop();
        // Uses the static itemHeight, not blockHeight, which must be above zero. E.g. top 100: 620
        // / 162 = 3 rem 134, so 4 rows.
        this.rowCount = bottom / itemHeight;
        if (bottom % itemHeight > 0) {
            this.rowCount++;
        }
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    /**
     * Besides returning the position, this resets the background of the visible child at i %
     * rowCount, e.g. position 9 with 4 rows touches child 1. That child must exist, or getChildAt
     * returns null and the call fails.
     */
    @Override
    public final long getItemId(int i) {
        ((OHListActivity) activityRef.get()).listView.getChildAt(i % this.rowCount).setBackgroundDrawable(OHListActivity.getRowBackground());
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is taken to be a PageItemView from an earlier call; only a missing view
        // is built here.
        if (view == null) {
            view = new PageItemView(this, this.context, activityRef);
        }
        OHListActivity activity = (OHListActivity) activityRef.get();
        // Because activityRef is weak, the activity may be gone. The row is then returned without
        // new content but still gets the row background.
        if (activity != null) {
            activity.bindItemView(view, i, (VoiceItem) this.items.get(i));
        }
        view.setBackgroundDrawable(OHListActivity.getRowBackground());
        return view;
    }
}
