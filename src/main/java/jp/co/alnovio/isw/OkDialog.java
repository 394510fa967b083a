/*
 * Notice dialog with a single button whose only action is on dismissal.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

/** Dialog 104001: the game images cannot be read, so closing it returns to the title. */
final class OkDialog extends AdminAction {
	final AdvRun run;

	OkDialog(AdvRun run, String message, String ok) {
		super(message, ok, null);
		this.run = run;
	}

	@Override
	public void onDismiss() {
		// onDismiss runs on OK and on cancel alike, so every way out reaches returnToTitle.
		run.returnToTitle();
	}
}
