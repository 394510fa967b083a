/*
 * The return to the title is in onDismiss, so it runs however the dialog is closed.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

/** Dialog 104006: the next chapter is not downloaded, so closing it returns to the title. */
final class BackNavigationGuard extends AdminAction {
	final AdvRun run;

	BackNavigationGuard(AdvRun run, String message, String ok) {
		super(message, ok, null);
		this.run = run;
	}

	@Override
	public void onDismiss() {
		run.returnToTitle();
	}
}
