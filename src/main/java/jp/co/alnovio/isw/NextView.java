/*
 * Paints contBitmap at backX, backY in layout units scaled by density.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The "next" mark (stmcont.png) at backX, backY. fadeInText makes it blink.
 */
final class NextView extends View {
	final AdvRun run;

	NextView(AdvRun run, Context context) {
		super(context);
		this.run = run;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws nothing until contBitmap is loaded, and applies no gapX shift.
		if(run.contBitmap == null)
			return;
		canvas.scale(run.density, run.density);
		canvas.drawBitmap(run.contBitmap, run.backX, run.backY, null);
	}
}
