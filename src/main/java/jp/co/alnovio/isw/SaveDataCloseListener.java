/*
 * Closes SaveDataManager on click, setting its leaving flag to true before finish is called.
 */
package jp.co.alnovio.isw;

import android.view.View;

final class SaveDataCloseListener implements View.OnClickListener {
    final SaveDataManager activity;

    SaveDataCloseListener(SaveDataManager saveDataManager) {
        this.activity = saveDataManager;
    }

    @Override
    public final void onClick(View view) {
        this.activity.leaving = true;
        this.activity.finish();
    }
}
