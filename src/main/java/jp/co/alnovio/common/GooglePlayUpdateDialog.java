/*
 * Keeps the parent's store button and changes only the negative choice, which sends event 30001 to
 * the init activity.
 */
package jp.co.alnovio.common;

/** GooglePlayに新しいアプリがある: ストアを開くか、更新せずに起動する */
final class GooglePlayUpdateDialog extends GooglePlayErrorDialog
{
	GooglePlayUpdateDialog(init activity, String message, String positive, String negative)
	{
		super(activity, message, positive, negative);
	}

	@Override
	public final void onNegative()
	{
		activity.onDialogEvent(30001);
	}
}
