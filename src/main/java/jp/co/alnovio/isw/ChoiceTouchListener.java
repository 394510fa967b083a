/*
 * Press length is the gap between the up and down event times, compared with the system long-press
 * timeout. Only a long press that ends while mode is 8 hides the layout, since visibility 8 is
 * View.GONE. Returning true consumes every touch.
 */
package jp.co.alnovio.isw;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The full-screen layer under the choice buttons: taps beside them go no further. A long press
 * hides the choices (mode 6) until the next tap, which advanceFrame turns back into mode 8.
 */
final class ChoiceTouchListener implements View.OnTouchListener {
	final AdvRun run;

	ChoiceTouchListener(AdvRun run) {
		this.run = run;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if(e.getAction() == MotionEvent.ACTION_UP && AdvRun.mode == 8
				&& e.getEventTime() - e.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
			run.choiceLayout.setVisibility(8);
			AdvRun.mode = 6;
		}
		return true;
	}
}
