/*
 * Handles the second option: recolors it with textColors[1], then passes intentFor 10002 in
 * section 2, 20002 when there are more than two options, or else 20003.
 */
package jp.co.alnovio.isw;

import android.view.View;

final class TextLinkSecondListener implements View.OnClickListener {
    final TextLinkSetupTask setup;

    TextLinkSecondListener(TextLinkSetupTask task) {
        super();
        this.setup = task;
    }
    
    @Override
    public void onClick(View view) {
        this.setup.textLinkScreen.optionViews[1].setTextColor(this.setup.textLinkScreen.textColors[1]);

        if(TextLinkIndex.section == 2) {
            this.setup.textLinkScreen.intentFor(10002);
        }
        else if(this.setup.textLinkScreen.optionCount > 2) {
            this.setup.textLinkScreen.intentFor(20002);
        }
        else {
            this.setup.textLinkScreen.intentFor(20003);
        }
    }
}
