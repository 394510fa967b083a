/*
 * Confirmation action for starting a new game. Accepting lets the screen turn off again, saves the
 * activity's preferences, opens main in mode 1 and ends the new-game activity. Declining does
 * nothing.
 */
package jp.co.alnovio.isw;

import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import jp.co.alnovio.common.AdminAction;

// ゲーム開始ダイヤログのアクション

final class NewGameStartListener extends AdminAction {

	final NewGameActivity activity;
	
	NewGameStartListener(final NewGameActivity activity, final String remark, final String okLabel, final String cancelLabel) {
		super(remark, okLabel, cancelLabel);
		
		this.activity = activity;
	}

	@Override
	public final void onPositive() {
		final Window w = activity.getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);                                   // スクリーンオフ許可
		
		activity.savePreference();

		final Intent it = new Intent(activity.getApplicationContext(), main.class);
		// CLEAR_TOP brings an existing main instance in the task forward and closes the activities
		// above it, instead of stacking a second one.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		it.putExtra("mode", 1);
		activity.startActivity(it);
		activity.finish();
	}
	@Override
	public final void onNegative() {
	}

}
