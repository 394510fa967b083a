/*
 * On click, stops the background music through GameFileStore and then finishes the Special screen
 * it was given.
 */
package jp.co.alnovio.isw;

import android.view.View;

import jp.co.alnovio.common.GameFileStore;

final class SpecialCloseListener implements View.OnClickListener {
    final Special specialScreen;

    SpecialCloseListener(Special special) {
        super();
        this.specialScreen = special;
    }
    
    @Override
    public void onClick(View view) {
        GameFileStore.stopBgm();
        this.specialScreen.finish();
    }
}
