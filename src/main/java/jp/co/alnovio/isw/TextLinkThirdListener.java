/*
 * Handles the third option: recolors it with textColors[1] and always passes 20003 to intentFor,
 * since TextLinkSetupTask attaches it only in section 1.
 */
package jp.co.alnovio.isw;

import android.view.View;

final class TextLinkThirdListener implements View.OnClickListener {
    final TextLinkSetupTask setup;

    TextLinkThirdListener(TextLinkSetupTask task) {
        super();
        this.setup = task;
    }
    
    @Override
    public void onClick(View view) {
        this.setup.textLinkScreen.optionViews[2].setTextColor(this.setup.textLinkScreen.textColors[1]);
        this.setup.textLinkScreen.intentFor(20003);
    }
}
