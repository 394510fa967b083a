package jp.co.alnovio.common;

import android.content.DialogInterface;

/** ダイアログ選択結果リスナ. */
final class DialogChoiceListener implements DialogInterface.OnClickListener
{
	final FaChgPath activity;

	/**
	 * Instantiates a new dialog choice listener.
	 *
	 * @param activity the activity
	 */
	DialogChoiceListener(FaChgPath activity)
	{
		this.activity = activity;
	}

	/* (不使用 Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		// check restart if needed
		if (activity.restartOnConfirm)
		{
			// Every button choice lands here and the which value is not used; restartOnConfirm
			// alone decides between the restart save check and the cleanup dialog.
			activity.restartSaveCheck();
		}
		else
		{
			activity.showCleanupDialog();
		}
	}
}
