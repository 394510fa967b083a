/*
 * Writes the current game into a new save slot once the confirmation is accepted. It picks a slot
 * number that no entry in saveItems holds, stores that number and the sdcard choice in
 * preferences, and writes AdvRun's save data. If the write fails or throws it shows dialog 108004,
 * and in every case it rebuilds the slot list.
 */
package jp.co.alnovio.isw;

import android.content.SharedPreferences;

import jp.co.alnovio.common.AdminAction;
import jp.co.alnovio.common.GameFileStore;

final class SaveNewSlotAction extends AdminAction {
    final SaveDataManager saveManager;

    SaveNewSlotAction(SaveDataManager manager, String message, String positiveLabel,
            String negativeLabel) {
        super(message, positiveLabel, negativeLabel);
        this.saveManager = manager;
    }
    
    @Override
    public void onPositive() {
        int i = 0;
        // Starts one past the number stored under "savenum" and wraps 100 back to 1, so a stored
        // 99 gives 1.
        this.saveManager.slotNumber = this.saveManager.prefs.getInt("savenum", 0) + 1;
        if(this.saveManager.slotNumber >= 100) {
            this.saveManager.slotNumber = 1;
        }
        // Skip slot numbers that are already in use, restarting the scan after each bump
        while(i < this.saveManager.saveItems.length) {
            if(this.saveManager.saveItems[i].slot == this.saveManager.slotNumber) {
                i = -1;
                this.saveManager.slotNumber++;
            }
            ++i;
        }

        // The number is committed before the write is tried, so it is kept even when saving fails.
        SharedPreferences.Editor editor = this.saveManager.prefs.edit();
        editor.putInt("savenum", this.saveManager.slotNumber);
        editor.putBoolean("sdcard", this.saveManager.useSdcard);
        editor.commit();
        try {
            int slot_number = Integer.parseInt(String.valueOf(this.saveManager.slotNumber));
        	byte[] save_data = AdvRun.buildSaveData();
        	if (!GameFileStore.saveSlot(this.saveManager.useSdcard, slot_number, save_data)) {
        		this.saveManager.showDialog(108004);
        	}
        }
        catch(Exception e) {
            this.saveManager.showDialog(108004);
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
