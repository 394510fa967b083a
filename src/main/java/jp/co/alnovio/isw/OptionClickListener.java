/*
 * Lets one listener serve several Option controls, since handleAction tells them apart only by the
 * clicked view's id.
 */
package jp.co.alnovio.isw;

import android.view.View;

/**
 * Forwards the clicked view's id to Option.handleAction.
 */
final class OptionClickListener implements View.OnClickListener {
    final Option owner;

    OptionClickListener(Option option) {
        this.owner = option;
    }

    @Override
    public final void onClick(View view) {
        this.owner.handleAction(view.getId());
    }
}
