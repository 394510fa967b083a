/*
 * Handles the first option: recolors it with textColors[1], then passes intentFor 10001 in section
 * 2, 20001 when there are more than two options, or else 20002.
 */
package jp.co.alnovio.isw;

import android.view.View;

final class TextLinkFirstListener implements View.OnClickListener {
    final TextLinkSetupTask setup;

    TextLinkFirstListener(TextLinkSetupTask task) {
        super();
        this.setup = task;
    }
    
    @Override
    public void onClick(View view) {
        this.setup.textLinkScreen.optionViews[0].setTextColor(this.setup.textLinkScreen.textColors[1]);

        if(TextLinkIndex.section == 2) {
            this.setup.textLinkScreen.intentFor(10001);
        }
        else if(this.setup.textLinkScreen.optionCount > 2) {
            this.setup.textLinkScreen.intentFor(20001);
        }
        else {
            this.setup.textLinkScreen.intentFor(20002);
        }
    }
}
