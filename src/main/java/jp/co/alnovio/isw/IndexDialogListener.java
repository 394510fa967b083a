package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class IndexDialogListener extends AdminAction {
	final ImagesIndex screen;
	IndexDialogListener ( final ImagesIndex screen, final String message, final String positiveLabel ) {
		// No negative label is given. Closing the dialog in any way returns to the main menu.
		super(message, positiveLabel, null);
		this.screen = screen;
	}
	@Override
	public final void onDismiss () {
		screen.returnToMainMenu();
	}
}
