/*
 * Confirmation dialog whose positive button stores the current game as a save slot.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;
import jp.co.alnovio.common.GameFileStore;

/** Dialog 104007: yes writes the save to saveSlot on the storage saveToSd; a failure shows 104008. */
final class ConfirmDialog extends AdminAction {
	final AdvRun run;

	ConfirmDialog(AdvRun run, String message, String yes, String no) {
		super(message, yes, no);
		this.run = run;
	}

	@Override
	public void onPositive() {
		// The snapshot is built at the moment yes is pressed, and only a false return from
		// saveSlot reaches the error dialog.
		if(!GameFileStore.saveSlot(run.saveToSd, run.saveSlot, AdvRun.buildSaveData()))
			run.showDialog(104008);
	}
}
