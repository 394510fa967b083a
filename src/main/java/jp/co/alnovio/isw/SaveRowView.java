/*
 * Builds a save-list row whose sizes, colors, labels, chapter titles and date format all come from
 * the owning ChapterListAdapter, scaled by its baseSize. The constructor lays out the views once
 * and bind fills them, so setSaveSlot refills a reused row by the same rules.
 */
package jp.co.alnovio.isw;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * One save row: the chapter thumbnail, then chapter name, date and title. The blank slot (slot 0,
 * timestamp 0) shows only the new-save label.
 */
final class SaveRowView extends RelativeLayout {
    final ChapterListAdapter owner;
    final ImageView imageView;
    final TextView chapterView;
    final TextView dateView;
    final TextView titleView;

    public SaveRowView(ChapterListAdapter adapter, Context context, int chapter, long timestamp, String title, int slot) {
        super(context);
        this.owner = adapter;
        int thumb = (int) (adapter.thumbWidth * adapter.baseSize);
        setMinimumHeight((int) (adapter.cellGap * adapter.baseSize));
        imageView = new ImageView(context);
        // Id 1 is the anchor that the RIGHT_OF rule below refers to.
        imageView.setId(1);
        LayoutParams imageParams = new LayoutParams(thumb, (int) (adapter.thumbHeight * adapter.baseSize));
        imageParams.addRule(CENTER_VERTICAL);
        addView(imageView, imageParams);
        LinearLayout textBlock = new LinearLayout(context);
        textBlock.setOrientation(LinearLayout.VERTICAL);
        // Width is the row width minus the thumbnail; -2 is WRAP_CONTENT, so the block is as tall
        // as its three lines.
        LayoutParams textParams = new LayoutParams((int) (adapter.rowWidth * adapter.baseSize) - thumb, -2);
        textParams.addRule(CENTER_VERTICAL);
        textParams.addRule(RIGHT_OF, 1);
        addView(textBlock, textParams);
        chapterView = new TextView(context);
        dateView = new TextView(context);
        titleView = new TextView(context);
        TextView[] views = {chapterView, dateView, titleView};
        float[] sizes = {adapter.chapterSize, adapter.dateSize, adapter.subtitleSize};
        for (int i = 0; i < views.length; i++) {
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the adapter sizes are density-independent
            // pixels.
            views[i].setTextSize(1, sizes[i]);
            views[i].setTextColor(adapter.idleTextColor);
            textBlock.addView(views[i]);
        }
        bind(chapter, timestamp, title, slot);
    }

    void setSaveSlot(SaveSlot saveSlot) {
        bind(saveSlot.chapter, saveSlot.timestamp, saveSlot.title, saveSlot.slot);
    }

    /**
     * Chapter titles are format strings given chapter % 100: chapter 1 uses chapterTitles[1] with
     * 1, chapter 203 uses chapterTitles[2] with 3.
     */
    private void bind(int chapter, long timestamp, String title, int slot) {
        // Only the pair slot 0 and timestamp 0 marks the blank row; either value alone binds as a
        // save.
        if (slot == 0 && timestamp == 0) {
            // 新規セーブデータ
            imageView.setImageDrawable(null);
            chapterView.setText(owner.newSaveLabel);
            // The blank row enlarges the first line to titleSize, so the save branch sets
            // chapterSize again for a reused view.
            chapterView.setTextSize(1, owner.titleSize);
            dateView.setText("");
            titleView.setText("");
            return;
        }
        byte[] image = ChapterListAdapter.loadThumbnail(chapter);
        // On a failed load the error is reported, the old image stays, and the text lines are
        // still filled.
        if (image == null) {
            owner.showImageLoadError();
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        }
        // Chapters 0 and 1 are the common part; from 100 on the hundreds give the route.
        chapterView.setText(String.format(owner.chapterTitles[chapter < 100 ? chapter : chapter / 100], Integer.valueOf(chapter % 100)));
        chapterView.setTextSize(1, owner.chapterSize);
        dateView.setText(owner.dateFormat.format(new Date(timestamp)));
        titleView.setText(title);
    }
}
