/*
 * Click listener that sends the index screen back to the main menu on every click, whichever view
 * fired.
 */
package jp.co.alnovio.isw;

import android.view.View;

final class IndexClickListener implements View.OnClickListener {

	final ImagesIndex screen;
	IndexClickListener ( final ImagesIndex screen ) {
		this.screen = screen;
	}

	@Override
	public final void onClick(final View v) {
		screen.returnToMainMenu();
	}
}
