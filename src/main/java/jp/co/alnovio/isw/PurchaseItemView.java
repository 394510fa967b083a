/*
 * Builds one page of the PurchaseChar screen for item i: a thumbnail, and a centered column of
 * name, description and buy button. The views are stored in the activity's thumbarr, buttons,
 * statusTexts and titleTexts arrays at slot i % 2. Only two pages are therefore held at a time,
 * and building page i replaces the views of page i − 2; e.g. pages 1 and 3 share slot 1. The
 * button's label comes from updateButton, and its clicks go to the shared buyListener.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class PurchaseItemView extends RelativeLayout {
    final PurchaseChar activity;

    public PurchaseItemView(PurchaseChar purchaseChar, Context context, int i) {
        super(context);
        this.activity = purchaseChar;
        LayoutParams panelParams = PurchaseChar.createLayoutParams(this.activity.imageWidth, -2);
        // Rule 13 centers the panel in the page.
        panelParams.addRule(13);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        addView(relativeLayout, panelParams);
        LayoutParams thumbParams = PurchaseChar.createLayoutParams(this.activity.panelHeight, this.activity.cellWidth);
        // Rule 15 centers the thumbnail vertically. CENTER_CROP fills its box and crops whatever
        // overflows.
        thumbParams.addRule(15);
        this.activity.thumbarr[i % 2] = new ImageView(context);
        // thumbBitmaps, chapterNames and chapterDescriptions are indexed by i itself, so each needs at least i + 1
        // entries.
        this.activity.thumbarr[i % 2].setImageBitmap(this.activity.thumbBitmaps[i]);
        this.activity.thumbarr[i % 2].setScaleType(ImageView.ScaleType.CENTER_CROP);
        relativeLayout.addView(this.activity.thumbarr[i % 2], thumbParams);
        LayoutParams textPanelParams = PurchaseChar.createLayoutParams(-2, -2);
        // Rule 11 puts the text column at the panel's right edge.
        textPanelParams.addRule(11);
        RelativeLayout textPanel = new RelativeLayout(context);
        relativeLayout.addView(textPanel, textPanelParams);
        LayoutParams nameParams = PurchaseChar.createLayoutParams(this.activity.cellHeight, -2);
        // Rule 14 centers each of the three stacked views horizontally within the column.
        nameParams.addRule(14);
        this.activity.buttons[i % 2] = new TextView(context);
        // Ids 1 to 3 are local to textPanel: the note sits below id 1 and the button below
        // id 2, so this stack depends on them.
        this.activity.buttons[i % 2].setId(1);
        this.activity.buttons[i % 2].setGravity(1);
        this.activity.buttons[i % 2].setTextSize(1, this.activity.buttonTextSize);
        this.activity.buttons[i % 2].setTextColor(-13424615);
        this.activity.buttons[i % 2].setText(this.activity.chapterNames[i]);
        textPanel.addView(this.activity.buttons[i % 2], nameParams);
        LayoutParams descriptionParams = PurchaseChar.createLayoutParams(-2, -2);
        descriptionParams.addRule(14);
        descriptionParams.addRule(3, 1);
        this.activity.statusTexts[i % 2] = new TextView(context);
        this.activity.statusTexts[i % 2].setId(2);
        this.activity.statusTexts[i % 2].setTextSize(1, this.activity.noteTextSize);
        this.activity.statusTexts[i % 2].setTextColor(-13424615);
        this.activity.statusTexts[i % 2].setText(this.activity.chapterDescriptions[i]);
        textPanel.addView(this.activity.statusTexts[i % 2], descriptionParams);
        LayoutParams buyButtonParams = PurchaseChar.createLayoutParams(this.activity.thumbWidth, this.activity.gapWidth);
        buyButtonParams.addRule(14);
        buyButtonParams.addRule(3, 2);
        this.activity.titleTexts[i % 2] = new Button(context);
        this.activity.titleTexts[i % 2].setId(3);
        this.activity.titleTexts[i % 2].setTextSize(1, this.activity.smallTextSize);
        this.activity.titleTexts[i % 2].setTextColor(-14671840);
        // updateButton gets i, not i % 2, so the label reflects the item itself rather than its
        // slot.
        this.activity.updateButton(this.activity.titleTexts[i % 2], i);
        this.activity.titleTexts[i % 2].setGravity(17);
        // All item buttons share the activity's buyListener and each carries id 3, so the id alone
        // does not identify the item.
        this.activity.titleTexts[i % 2].setOnClickListener(this.activity.buyListener);
        textPanel.addView(this.activity.titleTexts[i % 2], buyButtonParams);
    }
}
