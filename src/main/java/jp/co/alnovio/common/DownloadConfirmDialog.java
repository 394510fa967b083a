/*
 * The positive button marks the init activity as needing an update before sending event 30000, so
 * the flag is already set when the event is handled; the negative button sends 30001 and leaves
 * the flag alone.
 */
package jp.co.alnovio.common;

/** 新しいゲームデータがある: ダウンロードするか、せずに起動する */
final class DownloadConfirmDialog extends AdminAction
{
	final init activity;

	DownloadConfirmDialog(init activity, String message, String positive, String negative)
	{
		super(message, positive, negative);
		this.activity = activity;
	}

	@Override
	public final void onPositive()
	{
		activity.needUpdate = true;
		activity.onDialogEvent(30000);
	}

	@Override
	public final void onNegative()
	{
		activity.onDialogEvent(30001);
	}
}
