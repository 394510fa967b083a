/*
 * On a list click, makes the clicked item's index the default, reloads the items and puts the list
 * back at the same scroll spot before opening that item.
 */
package jp.co.alnovio.isw;

import android.view.View;
import android.widget.AdapterView;

final class SpecialItemClickListener implements AdapterView.OnItemClickListener {
	final Special specialScreen;

	SpecialItemClickListener(Special special) {
		super();

		this.specialScreen = special;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position and the first child's offset are read before setAdapter resets the scroll,
		// so setSelectionFromTop can restore it.
		int firstItem = this.specialScreen.listView.getFirstVisiblePosition();
		View firstItemView = this.specialScreen.listView.getChildAt(0);
		int itemTop = firstItemView.getTop();
		// Read from the old list, before loadSpecialItems replaces it.
		this.specialScreen.defaultIndex = ((VoiceItem) this.specialScreen.items.get(position)).index;
		ItemAdapter.dirty = true;
		this.specialScreen.items = this.specialScreen.loadSpecialItems();
		this.specialScreen.adapter.setItems(this.specialScreen.items);
		this.specialScreen.listView.setAdapter(this.specialScreen.adapter);
		this.specialScreen.listView.setSelectionFromTop(firstItem, itemTop);

		this.specialScreen.openItem(this.specialScreen.defaultIndex);
	}
}
