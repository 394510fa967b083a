/*
 * Click listener bound to one new-game activity; a click on any view it is set on finishes that
 * activity.
 */
package jp.co.alnovio.isw;

import android.view.View;

// NewGameActivityを閉じるリスナ

final class NewGameCloseListener implements View.OnClickListener {

	final NewGameActivity activity;
	NewGameCloseListener ( final NewGameActivity activity ) {
		this.activity = activity;
	}


	public final void onClick(final View v) {
		activity.finish();
	}
}
