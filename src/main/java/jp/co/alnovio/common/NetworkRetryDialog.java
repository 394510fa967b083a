/*
 * There is no negative button. The state change is static, so it reaches the running download
 * service without a reference, and then dialog 101011 is shown.
 */
package jp.co.alnovio.common;

/** 再試行中: 中断を押すと再試行を止める. ネットワーク回復時は clearDialog で閉じられるので onDismiss では何もしない */
final class NetworkRetryDialog extends AdminAction
{
	final download activity;

	NetworkRetryDialog(download activity, String message, String positive)
	{
		super(message, positive, null);
		this.activity = activity;
	}

	@Override
	public final void onPositive()
	{
		DownloadService.connectState = 2;
		activity.showDialog(101011);
	}
}
