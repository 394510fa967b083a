package jp.co.alnovio.common;

/** 既定動作のファイル管理アクション */
public final class BaseFileAdminAction extends AdminAction
{
	final OHActivity activity;
	
	public BaseFileAdminAction(OHActivity activity)
	{
		// No title, text or button is passed to AdminAction here, and no callback is overridden.
		this.activity = activity;
	}
}
