/*
 * Acts only on ACTION_UP while state is 1 and consumes every touch, so none reach the views below.
 * With selectedPage 0, for example, pageFiles[0] is decoded into incomingImage, selectedPage
 * becomes 1, and marker 1 is highlighted. AlbumIndex's Runnable is then posted after 25 ms to run
 * the fade for the new state.
 */
package jp.co.alnovio.isw;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Tap on AlbumIndex's shown image: turns to the entry's next unlocked image (state 4 fades it in),
 * or fades the image out (state 3) after the last one.
 */
final class AlbumImageTouchListener implements View.OnTouchListener {

	final AlbumIndex albumScreen;

	AlbumImageTouchListener(final AlbumIndex albumScreen) {
		this.albumScreen = albumScreen;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent mv) {
		final AlbumIndex a = albumScreen;
		if (mv.getAction() != MotionEvent.ACTION_UP || a.state != 1) {
			return true;
		}
		// 次の画像があれば下の画像に読み込んで切り替える
		if (a.pageFiles != null && a.pageFiles[a.selectedPage] != null
				&& AdvRun.decodeImage(a.incomingImage, a.pageFiles[a.selectedPage])) {
			a.incomingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			a.incomingImage.setVisibility(View.VISIBLE);
			a.selectedPage++;
			for (int i = 0; i < a.pageMarkerLayout.getChildCount(); i++) {
				((TextView) a.pageMarkerLayout.getChildAt(i)).setTextColor(i == a.selectedPage ? a.selectedColor : a.normalColor);
			}
			a.state = 4;
		} else {
			a.state = 3;
		}
		a.handler.postDelayed(a, 25);
		return true;
	}
}
