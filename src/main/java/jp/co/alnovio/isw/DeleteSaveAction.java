/*
 * Deletes the chosen save slot when the confirmation's positive button is pressed. It shows dialog
 * 108007 if the store reports failure or throws, and in every case rebuilds the slot list and its
 * adapter.
 */
package jp.co.alnovio.isw;

import jp.co.alnovio.common.AdminAction;
import jp.co.alnovio.common.GameFileStore;

final class DeleteSaveAction extends AdminAction {
    final SaveDataManager saveManager;

    DeleteSaveAction(SaveDataManager manager, String message, String positiveLabel,
            String negativeLabel) {
        super(message, positiveLabel, negativeLabel);
        this.saveManager = manager;
    }
    
    @Override
    public void onPositive() {
        try {
        	if (!GameFileStore.deleteSave(this.saveManager.useSdcard, this.saveManager.slotNumber)) {
        		this.saveManager.showDialog(108007);
        	}
        }
        catch(Exception e) {
            this.saveManager.showDialog(108007);
            return;
        }
        finally {
            this.saveManager.items.clear();
            this.saveManager.items = this.saveManager.buildItems();
            this.saveManager.adapter = new ChapterListAdapter(this.saveManager.getBaseContext(), this.saveManager.items);
            this.saveManager.listView.setAdapter(this.saveManager.adapter);
        }
    }
}
