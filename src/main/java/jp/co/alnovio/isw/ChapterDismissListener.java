package jp.co.alnovio.isw;

import android.app.Activity;
import android.content.DialogInterface;

final class ChapterDismissListener implements DialogInterface.OnDismissListener {
    final ChapterListAdapter adapter;

    ChapterDismissListener(ChapterListAdapter listAdapter) {
        super();
        this.adapter = listAdapter;
    }
    
    /**
     * screenRef must be set, and the SaveDataManager's base context must be an Activity, or this
     * cast fails.
     */
    @Override
    public void onDismiss(DialogInterface obj) {
        ((Activity)((SaveDataManager)ChapterListAdapter.screenRef.get()).getBaseContext()).finish();
    }
}
