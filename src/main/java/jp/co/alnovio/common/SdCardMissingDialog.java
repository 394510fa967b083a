/*
 * Only the positive choice is overridden; it opens path selection through the init activity.
 */
package jp.co.alnovio.common;

/** SDカードが見つからない: 保存先を選び直すか終了する */
final class SdCardMissingDialog extends AdminAction
{
	final init activity;

	SdCardMissingDialog(init activity, String message, String positive, String negative)
	{
		super(message, positive, negative);
		this.activity = activity;
	}

	@Override
	public final void onPositive()
	{
		activity.startSelectPath();
	}
}
