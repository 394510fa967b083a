/*
 * Scrolling overlay that creates the backlog TextView, hands it to run, and scrolls to its end
 * whenever it becomes visible.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The backlog overlay (シナリオ履歴). It holds textLogView, which menu item 2 fills from logText,
 * and scrolls to the newest line each time it is shown.
 */
final class OptionView extends ScrollView implements Runnable {
	final AdvRun run;

	OptionView(AdvRun run, Context context) {
		super(context);
		this.run = run;
		setBackgroundColor(0xC0000000);
		// The TextView is stored on run so AdvRun can set its text without going through this
		// view.
		run.textLogView = new TextView(context);
		run.textLogView.setTextColor(0xFFFFF5D9);
		run.textLogView.setTextSize(20.0F);
		run.textLogView.setPadding(40, 40, 40, 40);
		addView(run.textLogView);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// 0 is View.VISIBLE; the scroll is posted instead of done here, so it runs on a later
		// handler pass after this call returns.
		if(visibility == 0)
			run.handler.post(this);
	}

	@Override
	public void run() {
		fullScroll(FOCUS_DOWN);
	}
}
