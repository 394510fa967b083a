/*
 * Cancels the DataMoveTask held in FaChgPath.moveTaskRef when the dialog it is attached to is
 * dismissed.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

/**
 * 移転ダイアログ消去時の移転キャンセルリスナ
 */
final class MoveCancelListener implements DialogInterface.OnDismissListener
{
	final FaChgPath path;
	MoveCancelListener(FaChgPath activity)
	{
		path = activity;
	}

	public final void onDismiss(DialogInterface dialog)
	{
		((DataMoveTask) path.moveTaskRef.get()).cancel(true);
	}
}
