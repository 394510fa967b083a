/*
 * Finishes the TextLinkIndex screen it holds when its view is clicked.
 */
package jp.co.alnovio.isw;

import android.view.View;

final class TextLinkCloseListener implements View.OnClickListener {
    final TextLinkIndex textLinkScreen;

    TextLinkCloseListener(TextLinkIndex index) {
        this.textLinkScreen = index;
    }
    
    @Override
    public void onClick(View obj) {
        this.textLinkScreen.finish();
    }
}
