/*
 * Two-button dialog action for the index screen. The positive answer starts main with mode 1 and
 * ends this screen; the negative answer puts the selected image back to its normal bitmap.
 */
package jp.co.alnovio.isw;

import android.content.Intent;

import jp.co.alnovio.common.AdminAction;

final class MainModeListener extends AdminAction {
	final ImagesIndex screen;
	MainModeListener ( final ImagesIndex screen, final String message, final String positiveLabel, final String negativeLabel ) {
		super(message, positiveLabel, negativeLabel);
		this.screen = screen;
	}
	@Override
	public final void onPositive() {
		final Intent it = new Intent(screen.getApplicationContext(), main.class);
		it.putExtra("mode", 1);
		screen.startActivity(it);
		screen.finish();
	}
	@Override
	public final void onNegative() {
		screen.imageViews[screen.selectedIndex].setImageBitmap(screen.normalBitmaps[screen.selectedIndex]);
	}

}
