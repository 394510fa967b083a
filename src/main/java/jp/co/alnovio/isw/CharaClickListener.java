/*
 * Forwards the clicked view, together with the AdvRun it belongs to, to the static selectChoice.
 */
package jp.co.alnovio.isw;

import android.view.View;

/** Choice button i: selectChoice finds the button by reference. */
final class CharaClickListener implements View.OnClickListener {
	final AdvRun run;
	final int index;

	CharaClickListener(AdvRun run, int index) {
		this.run = run;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		AdvRun.selectChoice(run, v);
	}
}
