/*
 * Finishes the activity held in ChapterListAdapter.screenRef when a dialog is dismissed.
 * showImageLoadError attaches it, so closing the image-load alert also leaves the screen.
 */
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
     * screenRef must be set, or this cast fails.
     */
    @Override
    public void onDismiss(DialogInterface obj) {
        ((Activity)ChapterListAdapter.screenRef.get()).finish();
    }
}
