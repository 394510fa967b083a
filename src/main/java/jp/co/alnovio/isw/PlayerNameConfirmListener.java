/*
 * Confirms the entered player name. On OK it copies up to five characters from each of the two
 * name fields, stores the part from the second field as AdvRun.heroineName, and then shows dialog
 * 106006.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

final class PlayerNameConfirmListener extends AdminAction {

	final NewGameActivity activity;

	PlayerNameConfirmListener(final NewGameActivity activity, final String remark, final String ok, final String ng) {
		super(remark, ok, ng);
		this.activity = activity;
	}
	@Override
	public final void onPositive() {
		String surname = "";
		String givenName = "";
		String name = null;

		// 各入力欄の先頭5文字までを取り出す
		final int n = 5;
		// A field holding "ABCDEFG" yields "ABCDE"; a shorter field is copied whole.
		for ( int i = 0; i < n; ++i ) {
			if ( activity.nameField[0].length() > i ) {
				name = activity.nameField[0].getText().toString();
				surname += name.substring(i, i + 1);
			}
			if ( activity.nameField[1].length() > i ) {
				name = activity.nameField[1].getText().toString();
				givenName += name.substring(i, i + 1);
			}
		}
		AdvRun.heroineName = givenName;

		activity.showDialog(106006);
	}

}
