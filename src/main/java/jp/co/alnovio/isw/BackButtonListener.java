/*
 * A cleared weak reference also counts as having no title root, so main is started in that case
 * too. CLEAR_TOP removes the activities above an existing main in the task instead of stacking a
 * new main over them.
 */
package jp.co.alnovio.isw;

import android.content.Intent;
import android.view.View;

import jp.co.alnovio.common.OHActivity;

/**
 * The "ﾀｲﾄﾙ" button of CodeInput. With the title screen as the root, finishing returns to it;
 * otherwise main is started in mode 2 with FLAG_ACTIVITY_CLEAR_TOP.
 */
final class BackButtonListener implements View.OnClickListener {
	final CodeInput input;

	BackButtonListener(CodeInput input) {
		this.input = input;
	}

	@Override
	public void onClick(View v) {
		if (OHActivity.rootActivityRef == null || !(OHActivity.rootActivityRef.get() instanceof TitleActivity)) {
			Intent intent = new Intent(input.getApplicationContext(), main.class);
			intent.putExtra("mode", 2);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			input.startActivity(intent);
		}
		input.finish();
	}
}
