/*
 * Confirm action whose positive button calls FileAdmin.startSave on the given FileAdmin; title,
 * text and button go to AdminAction.
 */
package jp.co.alnovio.common;

/** リプレイ動作クラス */
final class ResumeAction extends AdminAction
{
	final FileAdmin activity;
	
	ResumeAction(FileAdmin fileAdmin, String title, String text, String button)
	{
		super(title, text, button);
		activity = fileAdmin;
	}

	@Override
	public final void onPositive()
	{
		// 接続: サーバからのバックアップ読込みを開始
		FileAdmin.startSave(activity);
	}
}
