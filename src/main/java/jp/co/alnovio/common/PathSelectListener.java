/*
 * The row is encoded as an offset from 200000, so row 3 opens dialog 200003; SelectPath must map
 * the ids back the same way.
 */
package jp.co.alnovio.common;

import android.view.View;
import android.widget.AdapterView;

/** 保存先の行を選ぶと、その確認ダイアログ (200000 + 行) を開く */
final class PathSelectListener implements AdapterView.OnItemClickListener
{
	final SelectPath activity;

	PathSelectListener(SelectPath activity)
	{
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		activity.showDialog(200000 + position);
	}
}
