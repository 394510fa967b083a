/*
 * Dialog action on the index screen. Confirming opens main in mode 3 with a fade and ends the
 * screen. Dismissing puts every image back to normal and reopens selection.
 */
package jp.co.alnovio.isw;

import android.content.Intent;

import jp.co.alnovio.common.AdminAction;

final class ReturnToMainListener extends AdminAction {
	final ImagesIndex screen;
	ReturnToMainListener ( final ImagesIndex screen, final String message, final String positiveLabel, final String negativeLabel ) {
		super(message, positiveLabel, negativeLabel);
		this.screen = screen;
	}
	@Override
	public final void onPositive() {

		// The pause that follows ends this screen; main is started with mode 3.
		screen.finishOnResume = true;

		final Intent it = new Intent(screen.getApplicationContext(), main.class);
		it.putExtra("mode", 3);
		screen.startActivity(it);
		screen.overridePendingTransition( R.anim.fade_in, R.anim.fade_out );

		screen.finish();
	}
	@Override
	public final void onDismiss() {

		// すべての画像を通常時の画像に戻す
		final int size = screen.imageViews.length;
		for ( int i = 0; i < size; ++i ) screen.imageViews[i].setImageBitmap(screen.normalBitmaps[i]);

		// Stage 1 is the only stage in which ImageTouchListener highlights a new press.
		screen.stage = 1;
	}

}
