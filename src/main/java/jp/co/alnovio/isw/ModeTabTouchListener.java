/*
 * Handles touches on one mode tab as a press, drag and release, and changes the save screen's mode
 * only if the finger is still on the tab when lifted. A press highlights the tab, records its
 * bounds and copies currentMode into savedMode. A drag outside those bounds marks the gesture
 * cancelled. A release then either restores savedMode or selects the tab: it sets currentMode and
 * the label, recolors all tabs, records tabIndex and rebuilds the items and adapter. All of this
 * state lives in the SaveDataManager reached through the layout.
 */
package jp.co.alnovio.isw;

import android.view.MotionEvent;
import android.view.View;

final class ModeTabTouchListener implements View.OnTouchListener {
	final ModeTabLayout layout;
	float bottom;
	float left;
	float right;
	float top;

	ModeTabTouchListener(ModeTabLayout tabLayout) {
		super();
		this.layout = tabLayout;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean result = true;

		// ModeTabLayout gives tabs ids starting at 1, so id 1 maps to index 0.
		int index = view.getId() - 1;
		
		int action = event.getAction();
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			{
				// The hit box is fixed at press time: its top is itemTop and its left is half the
				// sidebar width, extended by the tab's height and width at that moment.
				this.top = this.layout.saveManager.itemTop;
				this.bottom = this.top + this.layout.saveManager.rowLayouts[index].getHeight();
				this.left = this.layout.saveManager.sidebarWidth / 2.0f;
				this.right = this.left + this.layout.saveManager.rowLayouts[index].getWidth();
				this.layout.saveManager.rowLabels[index].setBackgroundColor(this.layout.saveManager.selectedColor);
				this.layout.saveManager.rowLabels[index].setTextColor(-1);
				this.layout.saveManager.savedMode = this.layout.saveManager.currentMode;
				break;
			}
		case MotionEvent.ACTION_MOVE:
			{
				float x = event.getX();
				float y = event.getY();
				// Inside the box, edges included, the move is consumed and nothing changes.
				if(!(x > this.right) && !(x < this.left) && !(y > this.bottom) && !(y < this.top)) {
					result = true;
					break;
				}

				// The finger left the tab: cancel the pending selection
				if(this.layout.saveManager.tabIndex != index) {
					// Mode 1 is the cancel marker that ACTION_UP and ACTION_CANCEL read. An already selected tab
					// gets no marker, so releasing it selects it again and rebuilds the list.
					this.layout.saveManager.currentMode = this.layout.saveManager.modeCancelled;
					this.layout.saveManager.rowLabels[index].setBackgroundColor(this.layout.saveManager.idleColor);
					this.layout.saveManager.rowLabels[index].setTextColor(-1);
				}

				result = false;
				break;
			}
		case MotionEvent.ACTION_UP:
			{
				if(this.layout.saveManager.currentMode == this.layout.saveManager.modeCancelled) {
					this.layout.saveManager.currentMode = this.layout.saveManager.savedMode;
				}
				else {
					// Not cancelled: the list is shown and this tab becomes the only highlighted
					// one.
					this.layout.saveManager.listView.setVisibility(View.VISIBLE);
					this.layout.saveManager.rowLabels[index].setBackgroundColor(this.layout.saveManager.selectedColor);
					this.layout.saveManager.rowLabels[index].setTextColor(-1);

					int i;
					for(i = 0; i < this.layout.saveManager.buttonCount; ++i) {
						if(index != i) {
							this.layout.saveManager.rowLabels[i].setBackgroundColor(this.layout.saveManager.idleColor);
							this.layout.saveManager.rowLabels[i].setTextColor(-1);
						}
					}

					// Tabs 0, 1 and 2 select overwrite, load and delete mode; any other index
					// keeps the previous mode and label while the list is still rebuilt.
					switch(index) {
					case 0:
						{
							this.layout.saveManager.currentMode = this.layout.saveManager.modeOverwrite;
							this.layout.saveManager.modeLabel = "モード:" + this.layout.saveManager.modeNames[0];
							break;
						}
					case 1:
						{
							this.layout.saveManager.currentMode = this.layout.saveManager.modeLoad;
							this.layout.saveManager.modeLabel = "モード:" + this.layout.saveManager.modeNames[1];
							break;
						}
					case 2:
						{
							this.layout.saveManager.currentMode = this.layout.saveManager.modeDelete;
							this.layout.saveManager.modeLabel = "モード:" + this.layout.saveManager.modeNames[2];
							break;
						}
					}

					if(this.layout.saveManager.items != null) {
						this.layout.saveManager.items.clear();
					}

					// tabIndex now names this tab, so later drags off it no longer set the cancel
					// marker.
					this.layout.saveManager.tabIndex = index;

					this.layout.saveManager.modeView.setText(this.layout.saveManager.modeLabel);
					this.layout.saveManager.items = this.layout.saveManager.buildItems();
					this.layout.saveManager.adapter = new ChapterListAdapter(this.layout.saveManager.getApplicationContext(), this.layout.saveManager.items);
					this.layout.saveManager.listView.setAdapter(this.layout.saveManager.adapter);
				}

				break;
			}
		case MotionEvent.ACTION_CANCEL:
			{
				// A gesture that ends in a cancel restores the mode like a release off the tab.
				if(this.layout.saveManager.currentMode == this.layout.saveManager.modeCancelled) {
					this.layout.saveManager.currentMode = this.layout.saveManager.savedMode;
				}
				break;
			}
		// Any other action code is consumed without changing state.
		default:
			{
				result = true;
			}
		}

		return result;
	}
}
