package jp.co.alnovio.isw;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * One row: an image of itemWidth × itemHeight, a text block right of it and a small label centred
 * at the right edge.
 */
final class PageItemView extends RelativeLayout {
    final PageAdapter owner;
    WeakReference activityRef;

    public PageItemView(PageAdapter owner, Context context, WeakReference weakReference) {
        super(context);
        this.owner = owner;
        this.activityRef = weakReference;
        LayoutParams layoutParams = new LayoutParams(PageAdapter.itemWidth, PageAdapter.itemHeight);
        LayoutParams layoutParams2 = new LayoutParams(-2, -2);
        LayoutParams layoutParams3 = new LayoutParams(-2, -2);
        // Rules 11 and 12 pin this text to the block's bottom-right corner.
        layoutParams3.addRule(11);
        layoutParams3.addRule(12);
        LayoutParams layoutParams4 = new LayoutParams(-2, -2);
        layoutParams4.addRule(15);
        LayoutParams layoutParams5 = new LayoutParams(-2, -2);
        layoutParams5.addRule(15);
        layoutParams5.addRule(11);
        ImageView imageView = new ImageView(context);
        // The text block's RIGHT_OF rule refers to this id, so it must stay unique within the row.
        imageView.setId(4096);
        imageView.setVisibility(0);
        addView(imageView, layoutParams);
        // The text block gets what remains of rowWidth after the image, e.g. 1000 − 200 = 800
        // px.
        LayoutParams layoutParams6 = new LayoutParams(PageAdapter.rowWidth - PageAdapter.itemWidth, owner.blockHeight);
        layoutParams6.addRule(15);
        layoutParams6.addRule(1, imageView.getId());
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(4);
        addView(relativeLayout, layoutParams6);
        TextView textView = new TextView(context);
        textView.setId(16385);
        textView.setTextSize(1, owner.mainTextSize);
        textView.setTextColor(-13424615);
        relativeLayout.addView(textView, layoutParams2);
        TextView textView2 = new TextView(context);
        textView2.setId(17408);
        textView2.setTextSize(1, owner.smallTextSize);
        textView2.setTextColor(-1);
        textView2.setBackgroundColor(-12938074);
        relativeLayout.addView(textView2, layoutParams3);
        TextView textView3 = new TextView(context);
        textView3.setId(16400);
        textView3.setTextSize(1, owner.smallTextSize);
        textView3.setTextColor(-13424615);
        relativeLayout.addView(textView3, layoutParams4);
        TextView textView4 = new TextView(context);
        textView4.setId(16448);
        textView4.setTextSize(1, owner.tinyTextSize);
        textView4.setTextColor(-13424615);
        addView(textView4, layoutParams5);
    }
}
