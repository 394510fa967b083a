package jp.co.alnovio.common;

/** 既定動作のファイル管理アクション */
final class BaseFileAdminAction extends AdminAction
{
	final FileAdmin activity;
	
	BaseFileAdminAction(FileAdmin activity)
	{
		// No title, text or button is passed to AdminAction here, and perform is not overridden.
		this.activity = activity;
	}
}
