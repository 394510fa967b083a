/*
 * Yes sets the static forceReload flag before the service is started, so the flag is in place when
 * the service runs. No closes the download activity.
 */
package jp.co.alnovio.common;

/** ダウンロード済みの一覧を破棄して最初からダウンロードし直す */
final class DownloadResetDialog extends AdminAction
{
	final download activity;

	DownloadResetDialog(download activity, String message, String positive, String negative)
	{
		super(message, positive, negative);
		this.activity = activity;
	}

	@Override
	public final void onPositive()
	{
		DownloadService.forceReload = true;
		AppLifecycle.resume();
	}

	@Override
	public final void onNegative()
	{
		activity.finish();
	}
}
