/*
 * Each dismissal lowers dialogDepth by one. The activity finishes only when the count reaches zero
 * or below and it is still the current activity, so a screen that has moved on stays open.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;

/** finishOnError のダイアログが閉じられたら、最後の一つでアクティビティを終える */
final class FinishOnDismissListener implements DialogInterface.OnDismissListener
{
	final OHActivity activity;

	FinishOnDismissListener(OHActivity activity)
	{
		this.activity = activity;
	}

	public void onDismiss(DialogInterface dialog)
	{
		activity.dialogDepth--;
		if (activity.dialogDepth <= 0 && OHActivity.getCurrentActivity() == activity) {
			activity.finish();
		}
	}
}
