package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;

// 何もしないアクション
final class NewGameIdleListener extends AdminAction {
	
	final NewGameActivity activity;
	
	NewGameIdleListener(final NewGameActivity activity) {
		// The activity is stored but never read. Nothing is overridden.
		this.activity = activity;
	}

}
