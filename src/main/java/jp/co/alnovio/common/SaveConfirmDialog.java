/*
 * commit waits for the preference write and reports whether it succeeded. Only after success is
 * GameFileStore.downloadPath updated and RESULT_OK returned, so a failed save keeps the old path
 * and leaves the screen open.
 */
package jp.co.alnovio.common;

import android.preference.PreferenceManager;

/** 保存先の確認: OKで dlpath に保存して選択画面を閉じる。保存できなければ 103001 */
final class SaveConfirmDialog extends AdminAction
{
	final SelectPath activity;
	private final String path;

	SaveConfirmDialog(SelectPath activity, String message, String positive, String negative, String path)
	{
		super(message, positive, negative);
		this.activity = activity;
		this.path = path;
	}

	@Override
	public final void onPositive()
	{
		if (!PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putString("dlpath", path).commit())
		{
			activity.showDialog(103001);
			return;
		}
		GameFileStore.downloadPath = path;
		activity.setResult(SelectPath.RESULT_OK);
		activity.finish();
	}
}
