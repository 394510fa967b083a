/*
 * Confirm action whose positive button sets AdvRun.mode to 0, starts the main activity with the
 * extra "mode" set to 1, and then finishes the FileAdmin; title, text and button go to
 * AdminAction.
 */
package jp.co.alnovio.common;

import android.content.Intent;

import jp.co.alnovio.isw.AdvRun;
import jp.co.alnovio.isw.main;

/** リターン動作クラス */
final class ReturnToMainAction extends AdminAction
{
	final FileAdmin activity;
	
	ReturnToMainAction(FileAdmin fileAdmin, String title, String text, String button)
	{
		super(title, text, button);
		activity = fileAdmin;
	}

	@Override
	public final void onPositive()
	{
		// 遷移起動
		AdvRun.mode = 0;

		Intent gintent = new Intent(activity.getApplicationContext(), main.class);
		gintent.putExtra("mode", 1);
		activity.startActivity(gintent);
		
		activity.finish();
	}
}
