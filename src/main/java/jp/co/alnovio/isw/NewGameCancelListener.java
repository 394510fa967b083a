/*
 * Single-button dialog action: it passes the remark and OK label with no second label, and any
 * dismissal finishes the owning activity.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

// 新規ゲームダイヤログを閉じると画面も閉じる
final class NewGameCancelListener extends AdminAction {
	final NewGameActivity activity;
	NewGameCancelListener(final NewGameActivity activity, final String remark, final String okLabel) {
		super(remark, okLabel, null);
		this.activity = activity;
	}
	@Override
	public final void onDismiss() {
		activity.finish();
	}
}
