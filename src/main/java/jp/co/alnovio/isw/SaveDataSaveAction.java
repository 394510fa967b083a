/*
 * Dialog action that writes the current game into the chosen save slot and then rebuilds
 * SaveDataManager's slot list. AdvRun.buildSaveData supplies the bytes, the sdcard choice is
 * stored in preferences, and GameFileStore.saveSlot writes the data. Every outcome, whether
 * success, a false result or an exception, ends with the list rebuilt.
 */
package jp.co.alnovio.isw;

import android.content.SharedPreferences;

import jp.co.alnovio.common.AdminAction;
import jp.co.alnovio.common.GameFileStore;

final class SaveDataSaveAction extends AdminAction {
    final SaveDataManager activity;

    SaveDataSaveAction(SaveDataManager saveDataManager, String title, String message, String label) {
        super(title, message, label);
        this.activity = saveDataManager;
    }

    @Override
    public final void onPositive() {
        try {
            // slotNumber is turned into text and parsed back, so a value that is not an integer's
            // text throws and ends in the error dialog.
            int slotNumber = Integer.parseInt(String.valueOf(this.activity.slotNumber));
            byte[] saveData = AdvRun.buildSaveData();
            SharedPreferences.Editor editor = this.activity.prefs.edit();
            editor.putBoolean("sdcard", this.activity.useSdcard);
            // The preference is committed before the write, so it is kept even when saving fails.
            editor.commit();
            // A false result shows the same dialog 108004 as an exception does.
            if (!GameFileStore.saveSlot(this.activity.useSdcard, slotNumber, saveData)) {
                this.activity.showDialog(108004);
            }
        } catch (Exception e) {
            // Any exception ends the save with dialog 108004, and the finally block still reloads
            // the list.
            this.activity.showDialog(108004);
            return;
        } finally {
            // reload the slot list so it shows the new save
            this.activity.items.clear();
            this.activity.items = this.activity.buildItems();
            // items now refers to a fresh list, so a new ChapterListAdapter is built over it and
            // set on the list.
            this.activity.adapter = new ChapterListAdapter(this.activity.getBaseContext(), this.activity.items);
            this.activity.listView.setAdapter(this.activity.adapter);
        }
    }
}
