/*
 * Click listener that calls OHListActivity.backToMain on every click, whichever view it is
 * attached to.
 */
package jp.co.alnovio.isw;

import android.view.View;

final class OHListClickListener implements View.OnClickListener {
    final OHListActivity activity;

    OHListClickListener(OHListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.backToMain();
    }
}
