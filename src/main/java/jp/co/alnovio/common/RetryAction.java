/*
 * Confirm action whose positive button calls FileAdmin.startBackupUpload on the given FileAdmin;
 * title, text and button go to AdminAction.
 */
package jp.co.alnovio.common;

/** リトライ動作クラス */
final class RetryAction extends AdminAction
{
	final FileAdmin activity;
	
	RetryAction(FileAdmin fileAdmin, String title, String text, String button)
	{
		super(title, text, button);
		activity = fileAdmin;
	}

	@Override
	public final void onPositive()
	{
		// 接続: サーバへのバックアップ保存を開始
		FileAdmin.startBackupUpload(activity);
	}
}
