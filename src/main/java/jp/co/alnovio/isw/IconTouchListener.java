/*
 * Menu icon touch handler that shows the pressed image while held and opens the options menu on
 * release.
 */
package jp.co.alnovio.isw;

import android.view.MotionEvent;
import android.view.View;

/**
 * The menu icon at the top right. iconLayout spans the top of the screen, so touches left of
 * choiceX or below choiceY go on to the views underneath. Down shows the pressed image, up
 * restores it and opens the menu.
 */
final class IconTouchListener implements View.OnTouchListener {
	final AdvRun run;

	IconTouchListener(AdvRun run) {
		this.run = run;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Only the area at or right of choiceX and at or above choiceY is active, and events
		// inside it are always consumed.
		if(e.getX() < run.choiceX || e.getY() > run.choiceY)
			return false;
		switch(e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				run.iconView.setImageBitmap(run.choiceBitmaps[1]);
				run.choiceShown = true;
				break;

			case MotionEvent.ACTION_UP:
				run.iconView.setImageBitmap(run.choiceBitmaps[0]);
				// choiceShown is set only by a down inside the area, so a release without one
				// opens nothing.
				if(run.choiceShown)
					run.openOptionsMenu();
				run.choiceShown = false;
				break;

			default:
				break;
		}
		return true;
	}
}
