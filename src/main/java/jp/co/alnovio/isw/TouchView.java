/*
 * Tap and long-press handling for the whole screen; both paths change AdvRun.mode and the
 * visibility of the text and next views.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The full-screen tap layer. A tap goes to advanceFrame first; in mode 7 it turns to the next
 * three lines of the same text, or lets the script run on. A long press over the text hides the
 * window (mode 5) until the next tap, which advanceFrame restores.
 */
final class TouchView extends View implements View.OnTouchListener, View.OnLongClickListener {
	final AdvRun run;
	private boolean longPressed;

	TouchView(AdvRun run, Context context) {
		super(context);
		this.run = run;
		setOnTouchListener(this);
		setOnLongClickListener(this);
	}

	/** Mode 7: the same steps as auto-advance in onOptionsItemSelected. */
	static void nextPage(AdvRun run) {
		run.nextView.clearAnimation();
		run.nextView.setVisibility(8);
		// oneEnd past stopPos means this text has more lines: curLine moves on and the typewriter
		// resumes in mode 2; otherwise mode 1 posts run itself so the script continues.
		if(run.oneEnd != 0 && run.oneEnd > run.stopPos) {
			run.curLine++;
			run.updateStopPoint();
			AdvRun.mode = 2;
			run.handler.postDelayed(run.talkRunnable, 0L);
		} else {
			AdvRun.mode = 1;
			run.handler.postDelayed(run, 0L);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// On up, advanceFrame is called before mode is read, and a long press earlier in the same
		// gesture blocks the page turn.
		if(e.getAction() == MotionEvent.ACTION_DOWN)
			longPressed = false;
		else if(e.getAction() == MotionEvent.ACTION_UP && !longPressed
				&& !run.advanceFrame() && AdvRun.mode == 7)
			nextPage(run);
		// Returning false keeps View's own touch handling, which is what fires onLongClick.
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		longPressed = true;
		if(AdvRun.mode == 7) {
			run.talkView.setVisibility(8);
			run.nextView.clearAnimation();
			run.nextView.setVisibility(8);
			AdvRun.mode = 5;
		}
		return true;
	}
}
