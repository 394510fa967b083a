/*
 * Paints AdvRun's two static background bitmaps with the paints, offset and scale kept on run, so
 * a change to any of them shows on the next invalidate.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * The 1280 × 720 scene, scaled by density and centred by gapX. bgCanvasBitmap (the new picture)
 * is drawn with fadePaint under bgBackBitmap (the picture on screen) with bgPaint, so a fade or a
 * wipe of the back bitmap uncovers it. In mode 11 the stmup frames in bgCanvasBitmap go on top.
 */
final class GameView extends View {
	final AdvRun run;

	GameView(AdvRun run, Context context) {
		super(context);
		this.run = run;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until both bitmaps exist.
		if(AdvRun.bgCanvasBitmap == null || AdvRun.bgBackBitmap == null)
			return;
		// Translating before scaling keeps gapX in screen pixels while the bitmaps are placed in
		// layout units.
		canvas.translate(run.gapX, 0.0F);
		canvas.scale(run.density, run.density);
		canvas.drawBitmap(AdvRun.bgCanvasBitmap, 0.0F, 0.0F, run.fadePaint);
		canvas.drawBitmap(AdvRun.bgBackBitmap, 0.0F, 0.0F, run.bgPaint);
		if(AdvRun.mode == 11)
			canvas.drawBitmap(AdvRun.bgCanvasBitmap, 0.0F, 0.0F, run.fadePaint);
	}
}
