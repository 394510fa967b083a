/*
 * Positive opens SelectPath with startActivity, without waiting for a result, and leaves the
 * download activity running underneath.
 */
package jp.co.alnovio.common;

import android.content.Intent;

/** 容量不足: ダウンロード先を選び直す */
final class StorageFullDialog extends AdminAction
{
	final download activity;

	StorageFullDialog(download activity, String message, String positive, String negative)
	{
		super(message, positive, negative);
		this.activity = activity;
	}

	@Override
	public final void onPositive()
	{
		activity.startActivity(new Intent(activity.getApplicationContext(), SelectPath.class));
	}
}
