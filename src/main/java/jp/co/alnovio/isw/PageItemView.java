/*
 * Builds an empty list row for PageAdapter: an image on the left, and a text block to its right
 * holding a title, a highlighted subtitle and a body line. A small extra line sits directly in the
 * row. Views carry fixed ids (4096, 4, 16385, 17408, 16400, 16448) so they can be looked up later;
 * the constructor sets no text. Sizes come from PageAdapter's static widths and from the owner's
 * text sizes and block height, so these must be set before a row is built.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class PageItemView extends RelativeLayout {
    final PageAdapter owner;
    WeakReference activityRef;

    public PageItemView(PageAdapter owner, Context context, WeakReference weakReference) {
        super(context);
        this.owner = owner;
        this.activityRef = weakReference;
        LayoutParams layoutParams = new LayoutParams(PageAdapter.itemWidth, PageAdapter.itemHeight);
        LayoutParams titleParams = new LayoutParams(-2, -2);
        LayoutParams subtitleParams = new LayoutParams(-2, -2);
        // Rules 11 and 12 put the subtitle at the bottom-right corner of the text block.
        subtitleParams.addRule(11);
        subtitleParams.addRule(12);
        LayoutParams bodyParams = new LayoutParams(-2, -2);
        // Rule 15 centers the body vertically in the text block.
        bodyParams.addRule(15);
        LayoutParams subItemParams = new LayoutParams(-2, -2);
        subItemParams.addRule(15);
        // The extra line also gets rule 11, so it sits at the right edge of the row, centered
        // vertically.
        subItemParams.addRule(11);
        ImageView imageView = new ImageView(context);
        imageView.setId(4096);
        imageView.setVisibility(0);
        addView(imageView, layoutParams);
        // The text block gets what remains of rowWidth after the image, e.g. 1000 − 200 = 800
        // px.
        LayoutParams blockParams = new LayoutParams(PageAdapter.rowWidth - PageAdapter.itemWidth, owner.blockHeight);
        blockParams.addRule(15);
        // Rule 1 (RIGHT_OF) refers to the image's id, so the image id must be set before this rule
        // is built.
        blockParams.addRule(1, imageView.getId());
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(4);
        addView(relativeLayout, blockParams);
        TextView titleView = new TextView(context);
        titleView.setId(16385);
        titleView.setTextSize(1, owner.mainTextSize);
        titleView.setTextColor(-13424615);
        relativeLayout.addView(titleView, titleParams);
        TextView subtitleView = new TextView(context);
        subtitleView.setId(17408);
        subtitleView.setTextSize(1, owner.smallTextSize);
        subtitleView.setTextColor(-1);
        subtitleView.setBackgroundColor(-12938074);
        relativeLayout.addView(subtitleView, subtitleParams);
        TextView bodyView = new TextView(context);
        bodyView.setId(16400);
        bodyView.setTextSize(1, owner.smallTextSize);
        bodyView.setTextColor(-13424615);
        relativeLayout.addView(bodyView, bodyParams);
        TextView subItemView = new TextView(context);
        subItemView.setId(16448);
        subItemView.setTextSize(1, owner.tinyTextSize);
        subItemView.setTextColor(-13424615);
        // The extra line is added to the row itself, not to the text block, so it is placed
        // against the whole row.
        addView(subItemView, subItemParams);
    }
}
