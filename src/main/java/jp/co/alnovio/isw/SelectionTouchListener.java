/*
 * Per-row touch handler for SelectionLayout: it highlights a row on press, selects it on release,
 * and drops the highlight when the finger moves off the row. The row index is the view id minus 1,
 * so it relies on the ids set by setLabels. The down event records the row's bounds in the
 * container's coordinates, and the move event checks against them.
 */
package jp.co.alnovio.isw;

import android.view.MotionEvent;
import android.view.View;

final class SelectionTouchListener implements View.OnTouchListener {
    float touchBottom;
    float touchLeft;
    float touchRight;
    float touchTop;
    final SelectionLayout owner;

    SelectionTouchListener(SelectionLayout selectionLayout) {
        this.owner = selectionLayout;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean handled = true;
        int id = view.getId() - 1;
        switch (motionEvent.getAction()) {
            case 0:
                this.touchTop = this.owner.rows[id].getTop();
                this.touchBottom = this.owner.rows[id].getBottom();
                this.touchLeft = this.owner.rows[id].getLeft();
                this.touchRight = this.owner.rows[id].getRight();
                this.owner.labels[id].setBackgroundColor(-12938074);
                this.owner.labels[id].setTextColor(-1);
                break;
            case 1:
                // A release after the touch left the row (state 2) restores the earlier state
                // instead of selecting; otherwise the row becomes the selection.
                if (this.owner.state == 2) {
                    this.owner.state = this.owner.savedState;
                    break;
                } else {
                    this.owner.state = 1;
                    this.owner.selectIndex(id);
                    break;
                }
            case 2:
                float x = motionEvent.getX();
                // Adding height × index turns the row-local y into container coordinates, which
                // assumes equal-height rows stacked from the top. E.g. for row 2 of 100-px rows, a
                // touch at y 30 becomes 230.
                float y = motionEvent.getY() + (this.owner.rows[id].getHeight() * id);
                // the finger left the row: drop the highlight and stop handling the gesture
                if (x > this.touchRight || x < this.touchLeft || y > this.touchBottom || y < this.touchTop) {
                    if (this.owner.selectedIndex != id) {
                        if (this.owner.state != 2) {
                            this.owner.savedState = this.owner.state;
                        }
                        this.owner.state = 2;
                        this.owner.labels[id].setBackgroundColor(1715115174);
                        this.owner.labels[id].setTextColor(-1);
                    }
                    handled = false;
                }
                break;
            case 3:
                // Cancel clears the highlight and sets state 1 without calling selectIndex.
                this.owner.state = 1;
                this.owner.labels[id].setBackgroundColor(1715115174);
                this.owner.labels[id].setTextColor(-1);
                break;
        }
        return handled;
    }
}
