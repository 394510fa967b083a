/*
 * Drives press-and-release selection on the index screen's images through the screen's shared
 * stage value: 1 is idle, 2 means the finger left the image, and 3 means a choice was made. A
 * press swaps in the pressed bitmap and sliding out restores the normal one. A release inside the
 * image resets the saved progress to the start of the chosen chapter and shows a dialog.
 */
package jp.co.alnovio.isw;

import android.view.MotionEvent;
import android.view.View;

final class ImageTouchListener implements View.OnTouchListener {

	final ImagesIndex indexScreen;
	
	ImageTouchListener (final ImagesIndex indexScreen) {
		this.indexScreen = indexScreen;
	}
	float top, bottom, left, right;

	@Override
	public final boolean onTouch(final View v, final MotionEvent mv) {

		// View ids are expected to start at 1, so id 3 selects imageViews[2].
		indexScreen.selectedIndex = v.getId() - 1;


		switch ( mv.getAction() ) {

		case MotionEvent.ACTION_DOWN:
			// A press outside stage 1 is not consumed; it only rearms the listener for the next
			// press.
			if (indexScreen.stage != 1) {
				indexScreen.stage = 1;
				return false;
			}
			// 押した画像の範囲を記録して押下時の画像に切り替える
			top = indexScreen.imageViews[indexScreen.selectedIndex].getTop();
			bottom = indexScreen.imageViews[indexScreen.selectedIndex].getBottom();
			left = indexScreen.imageViews[indexScreen.selectedIndex].getLeft();
			right = indexScreen.imageViews[indexScreen.selectedIndex].getRight();

			indexScreen.imageViews[indexScreen.selectedIndex].setImageBitmap(indexScreen.pressedBitmaps[indexScreen.selectedIndex]);
			break;

		case MotionEvent.ACTION_UP:
			
			if (indexScreen.stage == 2) {
				// 範囲外へ移動していたので選択しない
				indexScreen.stage = 1;
				return false;
			}

			// 選択完了
			indexScreen.stage = 3;

			// 選んだ章の先頭から始めるよう進行状態を初期化する
			AdvRun.chapter = Integer.parseInt(String.format("%d02", indexScreen.selectedIndex + 1));

			AdvRun.label = 0;
			AdvRun.page = 0;
			AdvRun.labelLog = new int[0];
			AdvRun.bgCode[0] = 0;
			AdvRun.charaSlots[0][0] = 0;
			AdvRun.charaSlots[1][0] = 0;

			// Removing the dialog first makes showDialog build it again instead of reusing the
			// earlier instance.
			indexScreen.removeDialog(110002);
			indexScreen.showDialog(110002);
			
			break;
		// 押した画像の範囲外へ移動した場合は元の画像に戻す
		case MotionEvent.ACTION_MOVE:
			final float fx = mv.getX(), fy = mv.getY();

			if (fx > right || fx < left || fy > bottom || fy < top) {
				indexScreen.stage = 2;
				indexScreen.imageViews[indexScreen.selectedIndex].setImageBitmap(indexScreen.normalBitmaps[indexScreen.selectedIndex]);
			}
			break;
		}
		return true;
	}

}
