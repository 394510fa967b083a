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
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // In modes 10 and 11, row 0 switches to 11 and any other row to 10; other modes stay
        // unchanged.
        if (i == 0) {
            if (this.activity.mode == 10 || this.activity.mode == 11) {
                this.activity.mode = 11;
            }
        } else if (this.activity.mode == 10 || this.activity.mode == 11) {
            this.activity.mode = 10;
        }
        // Slot numbers and selection flags are copied into parallel arrays before onClick, which
        // receives only the position.
        this.activity.slotIds = new int[this.activity.slots.size()];
        this.activity.slotSelected = new boolean[this.activity.slots.size()];
        int index = 0;
        for (SaveSlot saveSlot : (List<SaveSlot>) this.activity.slots) {
            this.activity.slotIds[index] = saveSlot.slot;
            this.activity.slotSelected[index] = saveSlot.selected;
            index++;
        }
        this.activity.onClick(null, i);
    }
}
