/*
 * Positive writes the update marker and then the disk id. A false result or an exception, which is
 * logged, reshows dialog 1000 instead. Negative opens path selection, and the back key finishes
 * the init activity.
 */
package jp.co.alnovio.common;

/** ダウンロードしたSDカードではない: このSDに再ダウンロードするか、保存先を選び直す。戻るキーで終了 */
final class SdCardChoiceDialog extends AdminAction
{
	final init activity;

	SdCardChoiceDialog(init activity, String message, String positive, String negative)
	{
		super(message, positive, negative);
		this.activity = activity;
	}

	@Override
	public final void onPositive()
	{
		// 新しいIDを書き込み、ダウンロードへ進む
		try
		{
			if (init.setUpdateMarker(true))
			{
				activity.writeDiskId();
				return;
			}
		}
		catch (Exception e)
		{
			GameFileStore.logException(e);
		}
		OHActivity.reshowDialog(1000);
	}

	@Override
	public final void onNegative()
	{
		activity.startSelectPath();
	}

	@Override
	public final void onCancel()
	{
		activity.finish();
	}
}
