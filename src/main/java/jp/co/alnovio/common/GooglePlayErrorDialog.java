/*
 * The positive button opens the store page for this app's package through an ACTION_VIEW Intent.
 * The activity is kept in its own field because AdminAction's field is set only once createDialog
 * runs.
 */
package jp.co.alnovio.common;

import android.content.Intent;
import android.net.Uri;

/** GooglePlayでアプリを更新する: 肯定でストアのアプリのページを開く。否定は閉じるだけ */
class GooglePlayErrorDialog extends AdminAction
{
	final OHActivity activity;

	GooglePlayErrorDialog(OHActivity activity, String message, String positive, String negative)
	{
		super(message, positive, negative);
		this.activity = activity;
	}

	@Override
	public final void onPositive()
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
	}
}
