/*
 * Paints the text window and, each time it is posted on run.handler, steps the typewriter and the
 * auto-advance timer through state shared with AdvRun: talkDrawPos, curLine, lineStarts and mode.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * The text window, and as a Runnable the typewriter. The window (stmtalk.png with a name box, or
 * stmtalkn.png) sits at offsetY in the 1280-wide layout; the last three lines of talkFull up to
 * talkDrawPos are drawn from talkX, talkY. In mode 2 each run shows one more character every
 * textSpeed ms until stopPos, then fadeInText waits for a tap. While auto-advancing (skipMode 2,
 * or 1 on a page already read) mode 7 goes on by itself after textSpeed × 10 + 1000 ms.
 */
final class TalkView extends View implements Runnable {
	final AdvRun run;
	final Bitmap talkBitmap;
	final Bitmap noNameBitmap;
	private boolean autoWait;

	TalkView(AdvRun run, Context context) {
		super(context);
		this.run = run;
		talkBitmap = BitmapFactory.decodeByteArray(run.talkData, 0, run.talkData.length);
		noNameBitmap = BitmapFactory.decodeByteArray(run.talkNoNameData, 0,
				run.talkNoNameData.length);
		run.rectLeft = run.cropLeft;
		run.rectTop = run.cropTop;
		run.rectRight = run.cropRight;
		run.rectBottom = run.cropBottom;
		run.dirtyRect = new Rect(run.rectLeft, run.rectTop, run.rectRight, run.rectBottom);
		run.talkRunnable = this;
	}

	@Override
	public void run() {
		// Clearing any queued copy first means a pass started by nextPage does not leave an older
		// timer pending.
		run.handler.removeCallbacks(this);
		if(AdvRun.mode == 2) {
			if(AdvRun.talkDrawPos < run.stopPos) {
				AdvRun.talkDrawPos++;
				// lineStarts[k] is where line k begins; with starts 0, 20, 40 and talkDrawPos
				// going to 21, curLine moves from 0 to 1.
				while(AdvRun.talkDrawPos > run.lineStarts[run.curLine + 1])
					run.curLine++;
				invalidate();
				run.handler.postDelayed(this, AdvRun.textSpeed);
				return;
			}
			run.fadeInText();
			autoWait = false;
		}
		invalidate();
		// autoWait alternates: one pass posts the delay, the next turns the page. With textSpeed
		// 50 the delay is 50 × 10 + 1000 = 1500 ms.
		if(AdvRun.mode == 7 && (AdvRun.skipMode == 2 || AdvRun.skipMode == 1 && AdvRun.passed)) {
			if(autoWait)
				TouchView.nextPage(run);
			else
				run.handler.postDelayed(this, AdvRun.textSpeed * 10L + 1000L);
			autoWait = !autoWait;
		} else
			autoWait = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.scale(run.density, run.density);
		boolean named = run.speakerName.length() > 0;
		canvas.drawBitmap(named ? talkBitmap : noNameBitmap, run.offsetX, run.offsetY, null);
		if(named)
			canvas.drawText(run.speakerName, run.nameX, run.nameY, run.titlePaint);
		if(run.lineStarts == null)
			return;
		int first = run.curLine < 2 ? 0 : run.curLine - 2;
		for(int i = first; i <= run.curLine && i <= run.lineCount; i++) {
			int end = Math.min(run.lineStarts[i + 1], AdvRun.talkDrawPos);
			// A line whose start is at or past talkDrawPos has nothing typed yet and is skipped.
			if(end > run.lineStarts[i])
				canvas.drawText(run.talkFull, run.lineStarts[i], end, run.talkX,
						run.talkY + (i - first) * (run.textHeight + run.lineSpacing), run.textPaint);
		}
	}
}
