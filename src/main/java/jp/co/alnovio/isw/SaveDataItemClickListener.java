/*
 * Handles a tap on a save slot row: adjusts the activity's mode, copies slot numbers and storage
 * flags out of items, then passes the position to SaveDataManager.onClick.
 */
package jp.co.alnovio.isw;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

final class SaveDataItemClickListener implements AdapterView.OnItemClickListener {
    final SaveDataManager activity;

    SaveDataItemClickListener(SaveDataManager saveDataManager) {
        this.activity = saveDataManager;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Row 0 sets the mode to modeNewSave and any other row sets it to modeOverwrite, but only
        // while the mode is one of those two. Any other mode is left as it is.
        if (position == 0) {
            if (this.activity.currentMode == this.activity.modeOverwrite || this.activity.currentMode == this.activity.modeNewSave) {
                this.activity.currentMode = this.activity.modeNewSave;
            }
        } else if (this.activity.currentMode == this.activity.modeOverwrite || this.activity.currentMode == this.activity.modeNewSave) {
            this.activity.currentMode = this.activity.modeOverwrite;
        }
        // Slot numbers and storage flags are copied into parallel arrays before onClick, which
        // receives only the position.
        this.activity.slotIds = new int[this.activity.items.size()];
        this.activity.sdcardFlags = new boolean[this.activity.items.size()];
        int index = 0;
        // The cast is unchecked, so items must hold only SaveSlot entries; any other element fails
        // in this loop.
        for (SaveSlot saveSlot : (List<SaveSlot>) this.activity.items) {
            this.activity.slotIds[index] = saveSlot.slot;
            this.activity.sdcardFlags[index] = saveSlot.sdcard;
            index++;
        }
        this.activity.onClick(null, position);
    }
}
