package jp.co.alnovio.isw;

import android.content.Intent;

import jp.co.alnovio.common.AdminAction;

final class TitleImageAction extends AdminAction {
    final TitleActivity titleScreen;

    TitleImageAction(TitleActivity activity, String message, String positiveLabel, String negativeLabel) {
        super(message, positiveLabel, negativeLabel);
        this.titleScreen = activity;
    }
    
    @Override
    public void onPositive() {
        Intent actIntent = new Intent(Intent.ACTION_VIEW, TitleActivity.contactUri);
        this.titleScreen.startActivity(actIntent);
    }
    
    /**
     * Restores the selected button to its first image, so selectedIndex must index both
     * buttonViews and buttonBitmaps. enableInput runs only while inputEnabled is false.
     */
    @Override
    public void onNegative() {
        this.titleScreen.buttonViews[this.titleScreen.selectedIndex].setImageBitmap(this.titleScreen.buttonBitmaps[this.titleScreen.selectedIndex][0]);
        if(!this.titleScreen.inputEnabled) {
            this.titleScreen.enableInput();
        }
    }
}
