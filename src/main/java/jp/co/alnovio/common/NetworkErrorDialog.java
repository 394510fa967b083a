/*
 * The work is in onDismiss, so closing the dialog by the button or by any other means sends event
 * 10002 to the download activity.
 */
package jp.co.alnovio.common;

/** 追加データだけが未取得のネット接続エラー: 閉じるとメニューへ進む */
final class NetworkErrorDialog extends AdminAction
{
	final download activity;

	NetworkErrorDialog(download activity, String message, String positive)
	{
		super(message, positive, null);
		this.activity = activity;
	}

	@Override
	public final void onDismiss()
	{
		activity.onDialogEvent(10002);
	}
}
