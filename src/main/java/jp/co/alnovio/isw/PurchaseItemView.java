package jp.co.alnovio.isw;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class PurchaseItemView extends RelativeLayout {
    final PurchaseChar activity;

    /**
     * The views go into the activity's two-entry arrays at i % 2, so items 0 and 2 share an entry
     * and only the last two built stay reachable.
     */
    public PurchaseItemView(PurchaseChar purchaseChar, Context context, int i) {
        super(context);
        this.activity = purchaseChar;
        LayoutParams createLayoutParams = PurchaseChar.createLayoutParams(this.activity.imageWidth, -2);
        createLayoutParams.addRule(13);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        addView(relativeLayout, createLayoutParams);
        LayoutParams createLayoutParams2 = PurchaseChar.createLayoutParams(this.activity.panelHeight, this.activity.cellWidth);
        createLayoutParams2.addRule(15);
        this.activity.thumbarr[i % 2] = new ImageView(context);
        // thumbBitmaps, chapterNames and chapterDescriptions are indexed by i itself, so each needs at least i + 1
        // entries.
        this.activity.thumbarr[i % 2].setImageBitmap(this.activity.thumbBitmaps[i]);
        this.activity.thumbarr[i % 2].setScaleType(ImageView.ScaleType.CENTER_CROP);
        relativeLayout.addView(this.activity.thumbarr[i % 2], createLayoutParams2);
        LayoutParams createLayoutParams3 = PurchaseChar.createLayoutParams(-2, -2);
        createLayoutParams3.addRule(11);
        RelativeLayout relativeLayout2 = new RelativeLayout(context);
        relativeLayout.addView(relativeLayout2, createLayoutParams3);
        LayoutParams createLayoutParams4 = PurchaseChar.createLayoutParams(this.activity.cellHeight, -2);
        createLayoutParams4.addRule(14);
        this.activity.buttons[i % 2] = new TextView(context);
        // Ids 1 to 3 are local to relativeLayout2: the note sits below id 1 and the button below
        // id 2, so this stack depends on them.
        this.activity.buttons[i % 2].setId(1);
        this.activity.buttons[i % 2].setGravity(1);
        this.activity.buttons[i % 2].setTextSize(1, this.activity.buttonTextSize);
        this.activity.buttons[i % 2].setTextColor(-13424615);
        this.activity.buttons[i % 2].setText(this.activity.chapterNames[i]);
        relativeLayout2.addView(this.activity.buttons[i % 2], createLayoutParams4);
        LayoutParams createLayoutParams5 = PurchaseChar.createLayoutParams(-2, -2);
        createLayoutParams5.addRule(14);
        createLayoutParams5.addRule(3, 1);
        this.activity.statusTexts[i % 2] = new TextView(context);
        this.activity.statusTexts[i % 2].setId(2);
        this.activity.statusTexts[i % 2].setTextSize(1, this.activity.noteTextSize);
        this.activity.statusTexts[i % 2].setTextColor(-13424615);
        this.activity.statusTexts[i % 2].setText(this.activity.chapterDescriptions[i]);
        relativeLayout2.addView(this.activity.statusTexts[i % 2], createLayoutParams5);
        LayoutParams createLayoutParams6 = PurchaseChar.createLayoutParams(this.activity.thumbWidth, this.activity.gapWidth);
        createLayoutParams6.addRule(14);
        createLayoutParams6.addRule(3, 2);
        this.activity.titleTexts[i % 2] = new Button(context);
        this.activity.titleTexts[i % 2].setId(3);
        this.activity.titleTexts[i % 2].setTextSize(1, this.activity.smallTextSize);
        this.activity.titleTexts[i % 2].setTextColor(-14671840);
        this.activity.updateButton(this.activity.titleTexts[i % 2], i);
        this.activity.titleTexts[i % 2].setGravity(17);
        // All item buttons share the activity's buyListener and each carries id 3, so the id alone
        // does not identify the item.
        this.activity.titleTexts[i % 2].setOnClickListener(this.activity.buyListener);
        relativeLayout2.addView(this.activity.titleTexts[i % 2], createLayoutParams6);
    }
}
