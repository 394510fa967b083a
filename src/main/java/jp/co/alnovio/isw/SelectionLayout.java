/*
 * Vertical, scrollable menu of text rows for OHListActivity, with one row highlighted as the
 * selection. setLabels builds one row per string, each with id index + 1 and its own
 * SelectionTouchListener. The listener reads rows, labels, state, savedState and selectedIndex
 * directly, and calls selectIndex when a touch ends on a row. selectIndex and clearSelection
 * recolor the labels and update the activity's list. They reach the activity through a weak
 * reference, so a closed activity is skipped.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.alnovio.common.OHActivity;

public final class SelectionLayout extends RelativeLayout {
    int count;
    RelativeLayout[] rows;
    TextView[] labels;
    /**
     * state is 0 with no selection, 1 after a row is chosen, and 2 while a touch has left its row.
     * savedState keeps the value to restore when such a touch ends.
     */
    int savedState;
    int selectedIndex;
    private WeakReference activityRef;
    int state = 0;

    public SelectionLayout(Context context, OHListActivity activity) {
        super(context);
        this.activityRef = new WeakReference(activity);
    }

    /**
     * Must run before selectIndex or clearSelection, which index labels. An empty array gives
     * count 0 and an empty scroll view.
     */
    static void setLabels(SelectionLayout selectionLayout, String[] texts) {
        selectionLayout.count = texts.length;
        selectionLayout.labels = new TextView[selectionLayout.count];
        selectionLayout.rows = new RelativeLayout[selectionLayout.count];
        LayoutParams[] rowParams = new LayoutParams[selectionLayout.count];
        // One parameter object serves every label; rule 15 centers each label vertically in its
        // row.
        LayoutParams labelParams = new LayoutParams(OHListActivity.listWidth, -2);
        labelParams.addRule(15);
        RelativeLayout container = new RelativeLayout(OHActivity.appContext);
        ScrollView scrollView = new ScrollView(OHActivity.appContext);
        scrollView.addView(container);
        for (int i = 0; i < selectionLayout.count; i++) {
            rowParams[i] = new LayoutParams(-2, OHListActivity.rowHeight);
            if (i != 0) {
                // place the row below the previous one, whose id is i
                rowParams[i].addRule(3, i);
            }
            selectionLayout.rows[i] = new RelativeLayout(OHActivity.appContext);
            // Row 0 gets id 1. The rule above refers to that id for row 1, and the touch listener
            // turns it back into index 0 by subtracting 1.
            selectionLayout.rows[i].setId(i + 1);
            selectionLayout.labels[i] = new TextView(OHActivity.appContext);
            selectionLayout.labels[i].setBackgroundColor(1715115174);
            selectionLayout.labels[i].setTextSize(1, OHListActivity.titleTextSize);
            selectionLayout.labels[i].setTextColor(-1);
            selectionLayout.labels[i].setText(texts[i]);
            selectionLayout.labels[i].setGravity(17);
            selectionLayout.rows[i].addView(selectionLayout.labels[i], labelParams);
            selectionLayout.rows[i].setOnTouchListener(new SelectionTouchListener(selectionLayout));
            container.addView(selectionLayout.rows[i], rowParams[i]);
        }
        selectionLayout.addView(scrollView);
    }

    /**
     * Sets PageAdapter.rowWidth to the content width minus half a column, e.g. 1000 − 300 / 2 =
     * 850, then refreshes the list. Nothing happens once the activity is gone.
     */
    public final void updateScroll() {
        if (this.activityRef.get() != null) {
            PageAdapter.rowWidth = OHListActivity.contentWidth - (OHListActivity.columnWidth / 2);
            ((OHListActivity) this.activityRef.get()).refreshList();
        }
    }

    /**
     * i must be below count. The chosen label gets the highlight color and every other label gets
     * the normal color, so exactly one row ends up highlighted.
     */
    public final void selectIndex(int i) {
        this.labels[i].setBackgroundColor(-12938074);
        this.labels[i].setTextColor(-1);
        for (int index = 0; index < this.count; index++) {
            if (i != index) {
                this.labels[index].setBackgroundColor(1715115174);
                this.labels[index].setTextColor(-1);
            }
        }
        this.selectedIndex = i;
        OHListActivity activity = (OHListActivity) this.activityRef.get();
        if (activity != null) {
            activity.refreshList();
        }
    }

    public final boolean clearSelection() {
        boolean result = false;
        // Returns false and changes nothing when state is already 0. Otherwise it un-highlights
        // every row, hides the activity's list and returns true.
        if (this.state != 0) {
            for (int i = 0; i < this.count; i++) {
                this.labels[i].setBackgroundColor(1715115174);
                this.labels[i].setTextColor(-1);
            }
            OHListActivity activity = (OHListActivity) this.activityRef.get();
            if (activity != null) {
                activity.listView.setVisibility(4);
            }
            this.state = 0;
            // No row stays selected, so the touch listener un-highlights any row dragged out of
            // (it skips only the row at selectedIndex).
            this.selectedIndex = -1;
            result = true;
        }
        return result;
    }
}
