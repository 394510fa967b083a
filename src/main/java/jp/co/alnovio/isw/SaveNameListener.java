/*
 * OK action of the save dialog: it writes AdvRun.heroineName to the default shared preferences
 * through the static application context, then starts the game for its activity.
 */
package jp.co.alnovio.isw;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.alnovio.common.AdminAction;

// 保存ダイアログで呼び出されるアクション
final class SaveNameListener extends AdminAction {

	final NewGameActivity activity;

	SaveNameListener(final NewGameActivity activity, final String remark, final String ok, final String ng) {
		super(remark, ok, ng);
		this.activity = activity;
	}
	@Override
	public final void onPositive() {
		// プリファレンスに名前を保存
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NewGameActivity.appContext);
		final SharedPreferences.Editor ed = pref.edit();
		// heroineName is stored under "cname". commit writes synchronously, before the game
		// starts.
		ed.putString("cname", AdvRun.heroineName);
		ed.commit();

		NewGameActivity.startGame(activity);
	}
}
