/*
 * Reusable dialog behaviour: subclasses override onPositive, onNegative, onCancel and onDismiss,
 * and the final listener methods route platform callbacks to them. createDialog stores the
 * activity and the finishOnError flag, then asks the activity to build an alert with this object
 * as click and dismiss listener. It adds this object as cancel listener afterwards. With
 * finishOnError set, every dismissal also runs FinishOnDismissListener, so the activity may close.
 */
package jp.co.alnovio.common;

import android.app.Dialog;
import android.content.DialogInterface;

/** ダイアログの動作クラス: ボタン・キャンセル・クローズの各イベントを受ける */
public class AdminAction implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
{
	/**
	 * Used by the shorter createDialog overloads; null when built with the no-argument
	 * constructor.
	 */
	protected final String message;
	protected final String positiveLabel;
	protected final String negativeLabel;
	protected OHActivity activity;
	private boolean finishOnError;

	public AdminAction()
	{
		this(null, null, null);
	}

	public AdminAction(String message, String positiveLabel, String negativeLabel)
	{
		this.message = message;
		this.positiveLabel = positiveLabel;
		this.negativeLabel = negativeLabel;
	}

	public Dialog createDialog(OHActivity a)
	{
		return createDialog(a, false);
	}

	public Dialog createDialog(OHActivity a, boolean finishOnError)
	{
		return createDialog(a, message, positiveLabel, negativeLabel, finishOnError);
	}

	public Dialog createDialog(OHActivity a, String msg, String positive, String negative, boolean finishOnError)
	{
		activity = a;
		this.finishOnError = finishOnError;
		Dialog dialog = a.createAlertDialog(msg, positive, this, negative, this, finishOnError, this);
		if (dialog != null) {
			// Added here so the back key reaches onCancel; a cancelled Dialog is then dismissed,
			// so onDismiss still follows.
			dialog.setOnCancelListener(this);
		}
		return dialog;
	}

	public Dialog createDialog(OHActivity a, String title, String msg, String positive, String negative, boolean finishOnError)
	{
		Dialog dialog = createDialog(a, msg, positive, negative, finishOnError);
		if (dialog != null && title != null) {
			dialog.setTitle(title);
		}
		return dialog;
	}

	public void onPositive() {}

	public void onNegative() {}

	/** 戻るキーで閉じられた */
	public void onCancel() {}

	/** どの方法で閉じられても呼ばれる */
	public void onDismiss() {}

	public final void onClick(DialogInterface dialog, int which)
	{
		// Any other button, such as a neutral one, is ignored.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			onPositive();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			onNegative();
		}
	}

	public final void onCancel(DialogInterface dialog)
	{
		onCancel();
	}

	public final void onDismiss(DialogInterface dialog)
	{
		onDismiss();
		// The subclass hook runs first, so its work is done before the activity may be finished.
		if (finishOnError && activity != null) {
			new FinishOnDismissListener(activity).onDismiss(dialog);
		}
	}
}
