package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class IndexDialogListener extends AdminAction {
	final ImagesIndex screen;
	IndexDialogListener ( final ImagesIndex screen, final String title, final String message ) {
		// No OK label is given. Closing the dialog in any way returns to the main menu.
		super(title, message, null);
		this.screen = screen;
	}
	@Override
	public final void onDismiss () {
		screen.returnToMainMenu();
	}
}
