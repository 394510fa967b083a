package jp.co.alnovio.common;

final class ChangePathDialog extends AdminAction
{
    final FaChgPath chgPath;
    
    ChangePathDialog(FaChgPath chgPath, String dialogMsg, String positiveMsg, String negativeMsg) {
        super(dialogMsg, positiveMsg, negativeMsg);
        this.chgPath = chgPath;
    }

    @Override
    public final void onPositive() {
        chgPath.awaitingConfirm = false;
    }

    @Override
    public final void onNegative() {}

    /**
     * The move task is cancelled only while awaitingConfirm is true; moveTaskRef must still hold it then.
     * awaitingConfirm ends false either way.
     */
    @Override
    public final void onDismiss() {
        if (chgPath.awaitingConfirm) ((DataMoveTask)chgPath.moveTaskRef.get()).cancel(true);
        chgPath.awaitingConfirm = false;
    }
}
