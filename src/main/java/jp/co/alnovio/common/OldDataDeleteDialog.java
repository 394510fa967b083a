/*
 * The positive button deletes the whole baseDir tree. Only a failed delete shows dialog 101002;
 * after a successful delete nothing more happens here.
 */
package jp.co.alnovio.common;

import java.io.File;

/** 旧バージョンのデータを削除してから終了する */
final class OldDataDeleteDialog extends AdminAction
{
	final init activity;

	OldDataDeleteDialog(init activity, String message, String positive, String negative)
	{
		super(message, positive, negative);
		this.activity = activity;
	}

	@Override
	public final void onPositive()
	{
		if (!init.deleteRecursive(new File(GameFileStore.baseDir)))
		{
			activity.showDialog(101002);
		}
	}
}
