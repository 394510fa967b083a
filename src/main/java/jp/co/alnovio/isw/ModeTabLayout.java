/*
 * Builds the column of mode tabs on the save screen and stores each tab's container and label in
 * the SaveDataManager's rowLayouts and rowLabels arrays. ModeTabTouchListener later reads and
 * recolors those entries. Each of the buttonCount tabs gets its own touch listener. Afterwards the
 * static pageMode hides tab 1 when it is 1, or tab 0 when it is 2.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class ModeTabLayout extends RelativeLayout {
	final SaveDataManager saveManager;
	
	public ModeTabLayout(SaveDataManager manager, Context context) {
		super(context);
        this.saveManager = manager;

		RelativeLayout.LayoutParams tabsLayoutlp = new RelativeLayout.LayoutParams(-2, -2);
		RelativeLayout.LayoutParams[] buttonlps = new RelativeLayout.LayoutParams[this.saveManager.buttonCount];
		RelativeLayout.LayoutParams textViewlp = new RelativeLayout.LayoutParams(this.saveManager.tabWidth, -2);
		textViewlp.addRule(RelativeLayout.CENTER_VERTICAL);

		RelativeLayout buttonsLayout = new RelativeLayout(context);
		this.addView(buttonsLayout, tabsLayoutlp);

		int i;
		for(i = 0; i < this.saveManager.buttonCount; ++i) {
			buttonlps[i] = new RelativeLayout.LayoutParams(-2, this.saveManager.tabHeight);
			// Tab i has id i + 1, so BELOW with id i anchors it under tab i − 1; for example, tab
			// 2 goes below id 2, which is tab 1.
			if(i != 0) {
				buttonlps[i].addRule(RelativeLayout.BELOW, i);
			}

			this.saveManager.rowLayouts[i] = new RelativeLayout(context);
			// ModeTabTouchListener turns this id back into the array index by subtracting 1, so
			// rowLayouts, rowLabels and buttonLabels must each hold buttonCount entries.
			this.saveManager.rowLayouts[i].setId(i + 1);
			this.saveManager.rowLayouts[i].setVisibility(View.VISIBLE);

			this.saveManager.rowLabels[i] = new TextView(context);
			this.saveManager.rowLabels[i].setBackgroundColor(this.saveManager.idleColor);
			this.saveManager.rowLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.saveManager.lineTextSize);
			// -1 as an ARGB int is opaque white.
			this.saveManager.rowLabels[i].setTextColor(-1);
			this.saveManager.rowLabels[i].setText(this.saveManager.buttonLabels[i]);
			this.saveManager.rowLabels[i].setGravity(Gravity.CENTER);
			this.saveManager.rowLayouts[i].addView(this.saveManager.rowLabels[i], textViewlp);

			this.saveManager.rowLayouts[i].setOnTouchListener(new ModeTabTouchListener(this));

			buttonsLayout.addView(this.saveManager.rowLayouts[i], buttonlps[i]);
		}

		if(SaveDataManager.pageMode == 1) {
			this.saveManager.rowLayouts[1].setVisibility(View.GONE);
		}
		else if(SaveDataManager.pageMode == 2) {
			this.saveManager.rowLayouts[0].setVisibility(View.GONE);
		}
	}
}
