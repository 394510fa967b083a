/*
 * One-button dialog whose OK closes the game activity and starts PurchaseChar.
 */
package jp.co.alnovio.isw;

import android.content.Intent;

import jp.co.alnovio.common.AdminAction;

/** Dialog 104005: OK leaves the game for the shop. */
final class MoveDialog extends AdminAction {
	final AdvRun run;

	MoveDialog(AdvRun run, String message, String ok) {
		super(message, ok, null);
		this.run = run;
	}

	@Override
	public void onPositive() {
		// markExitRequested is given run before finish, while the activity is still alive.
		AdvRun.markExitRequested(run);
		run.startActivity(new Intent(run.getApplicationContext(), PurchaseChar.class));
		run.finish();
	}
}
