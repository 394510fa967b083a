package jp.co.alnovio.isw;

import android.view.View;

/**
 * Forwards the clicked view's id to Option.handleClick.
 */
final class OptionClickListener implements View.OnClickListener {
    final Option owner;

    OptionClickListener(Option option) {
        this.owner = option;
    }

    @Override
    public final void onClick(View view) {
        Option.handleClick(this.owner, view.getId());
    }
}
