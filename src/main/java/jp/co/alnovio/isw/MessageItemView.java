/*
 * Builds one list row for ItemAdapter: an image view, plus a nested block holding HTML-rendered
 * text and a small status label. The constructor creates the views with fixed ids 1 to 4, and
 * refresh later finds them by those ids to reuse the row with new data. Both paths go through
 * buildImageParams and setMessageText. buildImageParams sizes the content block and shows or hides
 * the image according to the static ItemAdapter.listMode. setMessageText picks the label text for
 * that mode. All sizes and modes are read from ItemAdapter statics, so they must be set before a
 * row is built or refreshed.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.alnovio.common.GameFileStore;

/**
 * One message row: image, HTML text and a status label whose content depends on
 * ItemAdapter.listMode.
 */
final class MessageItemView extends RelativeLayout {
    /**
     * Adapter whose item height, text sizes and status string arrays the row reads while it lays
     * out and labels itself.
     */
    final ItemAdapter owner;

    /**
     * i and i2 are passed unchanged to setMessageText, where they choose the label. imageData is
     * only decoded in listModes that show the image.
     */
    public MessageItemView(ItemAdapter itemAdapter, Context context, byte[] imageData, String text, int i, int i2) {
        super(context);
        this.owner = itemAdapter;
        // Image width and height come from ItemAdapter.imageWidth and imageHeight.
        LayoutParams layoutParams = new LayoutParams(ItemAdapter.imageWidth, ItemAdapter.imageHeight);
        LayoutParams textParams = new LayoutParams(-2, -2);
        LayoutParams labelParams = new LayoutParams(-2, -2);
        // Rules 11 and 12 (ALIGN_PARENT_RIGHT and ALIGN_PARENT_BOTTOM) pin the label to the
        // bottom-right corner of the content block.
        labelParams.addRule(11);
        labelParams.addRule(12);
        ImageView imageView = new ImageView(context);
        // refresh looks up the image, text, label and block by ids 1, 2, 3 and 4, so these ids
        // must stay as they are.
        imageView.setId(1);
        imageView.setVisibility(0);
        // The content block's parameters depend on listMode, so they are computed, and the image
        // set, before the block is added.
        LayoutParams contentParams = buildImageParams(imageView, imageData);
        addView(imageView, layoutParams);
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setId(4);
        addView(relativeLayout, contentParams);
        TextView textView = new TextView(context);
        textView.setId(2);
        textView.setText(Html.fromHtml(text));
        textView.setTextSize(1, itemAdapter.mediumTextSize);
        textView.setTextColor(-13424615);
        relativeLayout.addView(textView, textParams);
        TextView labelView = new TextView(context);
        labelView.setId(3);
        labelView.setTextSize(1, itemAdapter.smallTextSize);
        labelView.setTextColor(-1);
        labelView.setBackgroundColor(-15070715);
        // The label's text is chosen before it is added, using the same method that refresh calls
        // later.
        setMessageText(labelView, i, i2);
        relativeLayout.addView(labelView, labelParams);
    }

    /**
     * Returns the content block's parameters and, as a side effect, updates imageView. In modes 0,
     * 10, 20, 50, 60 and 70 it decodes imageData into a new drawable and frees the bitmap shown
     * before. In any other mode it hides the image and the block spans the full width.
     */
    private LayoutParams buildImageParams(ImageView imageView, byte[] imageData) {
        // Default content width is rowWidth minus the image width, e.g. 1000 − 200 = 800.
        int width = ItemAdapter.rowWidth - ItemAdapter.imageWidth;
        int height = this.owner.itemHeight;
        // Mode 0 makes the block exactly the image's size instead, e.g. 200 × 200 when imageWidth
        // and imageHeight are both 200.
        if (ItemAdapter.listMode == 0) {
            width = ItemAdapter.imageWidth;
            height = ItemAdapter.imageHeight;
        }
        LayoutParams layoutParams = new LayoutParams(width, height);
        // Rules 11 and 13 right-align the block and center it in the row.
        layoutParams.addRule(11);
        layoutParams.addRule(13);
        if (ItemAdapter.listMode == 0 || ItemAdapter.listMode == 10 || ItemAdapter.listMode == 20 || ItemAdapter.listMode == 50 || ItemAdapter.listMode == 60 || ItemAdapter.listMode == 70) {
            // A row refreshed here may have been built in a mode that hid the image.
            imageView.setVisibility(0);
            // imageData must not be null in these modes, because its length is read here.
            Bitmap decoded = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(decoded);
            BitmapDrawable oldDrawable = (BitmapDrawable) imageView.getDrawable();
            imageView.setImageDrawable(bitmapDrawable);
            // free the bitmap that was shown before
            if (oldDrawable != null) {
                Bitmap bitmap = oldDrawable.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            bitmapDrawable.setCallback(null);
        } else {
            imageView.setVisibility(8);
            // Width -1 (match parent) lets the block fill the row now that the image is gone; the
            // height stays itemHeight. Mode 0 never reaches this branch.
            layoutParams = new LayoutParams(-1, height);
        }
        return layoutParams;
    }

    /**
     * Clears and hides the label, then fills it according to listMode. Mode 10 picks from
     * statusTexts using i, i2 and GameFileStore.isUnlocked. Modes 50 and 60 pick from statusLabels
     * or shopLabels by the sign of i. Other modes leave it empty. In every mode the label is shown
     * again at the end.
     */
    private void setMessageText(TextView textView, int i, int i2) {
        textView.setText("");
        textView.setVisibility(4);
        if (ItemAdapter.listMode == 10) {
            String text = this.owner.statusTexts[1];
            // The checks run in order and the first match wins. i equal to 2 gives an empty label,
            // and any other non-negative i gives statusTexts[0]. A negative i keeps statusTexts[1]
            // unless one of the lock checks below applies.
            if (i == 2) {
                text = "";
            } else if (i >= 0) {
                text = this.owner.statusTexts[0];
            } else if (i2 == 1 && GameFileStore.isUnlocked(this.owner.statusCodes[0]) == -1) {
                text = this.owner.statusTexts[2];
            } else if (i2 >= 2 && i2 != 6 && GameFileStore.isUnlocked(this.owner.statusCodes[1]) == -1) {
                text = this.owner.statusTexts[2];
            } else if (i2 == 6 && (GameFileStore.isUnlocked(this.owner.statusCodes[2]) == -1 || GameFileStore.isUnlocked(this.owner.statusCodes[3]) == -1 || GameFileStore.isUnlocked(this.owner.statusCodes[4]) == -1 || GameFileStore.isUnlocked(this.owner.statusCodes[5]) == -1)) {
                text = this.owner.statusTexts[2];
            }
            textView.setText(text);
        }
        if (ItemAdapter.listMode == 50) {
            textView.setText(i < 0 ? this.owner.statusLabels[1] : this.owner.statusLabels[0]);
        }
        if (ItemAdapter.listMode == 60) {
            textView.setText(i < 0 ? this.owner.shopLabels[1] : this.owner.shopLabels[0]);
        }
        textView.setVisibility(0);
    }

    /**
     * Reuses a row built by the constructor. It finds the children by id and reapplies the same
     * three steps, so the row follows a change of listMode or data without being rebuilt.
     */
    final void refresh(byte[] imageData, String text, int i, int i2) {
        updateViewLayout((RelativeLayout) findViewById(4), buildImageParams((ImageView) findViewById(1), imageData));
        ((TextView) findViewById(2)).setText(Html.fromHtml(text));
        setMessageText((TextView) findViewById(3), i, i2);
    }
}
