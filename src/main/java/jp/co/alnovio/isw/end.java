/*
 * Shows a single OK dialog when created and passes its dismissal to an EndDismissListener built on
 * this activity.
 */
package jp.co.alnovio.isw;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import jp.co.alnovio.common.OHActivity;

/**
 * Purchase-complete screen (started with mode 1 on billing event 40000): one message dialog, and
 * its dismissal finishes the screen through EndDismissListener.
 */
public class end extends OHActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The mode extra, 1 when absent, serves only as the dialog id; onCreateDialog builds the
		// same dialog for any id.
		showDialog(getIntent().getIntExtra("mode", 1));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		return createAlertDialog("ご購入ありがとうございました。", "OK", null, null, null, false, new EndDismissListener(this));
	}
}
