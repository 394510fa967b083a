/*
 * Turns each list entry into a MessageItemView, reusing recycled views by refreshing them with the
 * entry's image, title, unlock state and index. The constructor derives the row height and three
 * text sizes from the store's screen scale and the activity's scaled density, read through the
 * static activity reference. Replacing the list through setItems notifies the list view so it
 * redraws.
 */
package jp.co.alnovio.isw;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.alnovio.common.GameFileStore;

// コンテンツ一覧画面のリストアダプター。コンテンツ項目にひとつのビューをあてがう

public final class ItemAdapter extends BaseAdapter {

	private List items;
	private float scale = GameFileStore.screenScale;
	private Context context;
	
	private final String emptyText = "";
	
	final int statusCodes[] = { 30, 50, 71, 72, 73, 74, 76 };	// 項目のステータスコード
	final String statusTexts[] = { "購入済み", "￥525", "購入できません" };
	final String statusLabels[] = { "", "未入手" };
	final String shopLabels[] = { "きせかえ", "未購入" };
	
	private final int itemHeightDp = 147;
	int itemHeight;					// リスト項目のビューの高さ（ピクセル単位）

	final private int textColorGray = 0xFF332819;
	final private int textColorWhite = 0xFFFFFFFF;
	final private int backgroundColor = 0xFF1A0A05;
	
	private float largeTextSize;
	float mediumTextSize;
	float smallTextSize;

	public static WeakReference activityRef;  // 画面サイズの取得に使うアクティビティへの弱参照

	public static int listMode = 0;
	public static int stateLocked = 0;
	public static int imageWidth = 0;
	
	public static int imageHeight = 0;
	public static int rowWidth = 0;
	
	private final int stateNone = -1;
	private final int stateNotAvailable = -2;

	public static boolean dirty = false;
	
	public ItemAdapter(final Context context, List items) {
		this.context = context;
		this.items = items;
		
		// ピクセル密度を考慮して文字サイズを指定する
		final DisplayMetrics metrics = new DisplayMetrics();
		((Activity) activityRef.get()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final float dpi = metrics.scaledDensity;
		
		// 画面の倍率から項目の高さと文字サイズを求める
		itemHeight = (int) (itemHeightDp * scale);
		// With a scale of 1.5 and scaledDensity 2.0, this gives 42 * 1.5 / 2.0 = 31.5.
		largeTextSize = 42 * scale / dpi;
		mediumTextSize = 38 * scale / dpi;
		smallTextSize = 34 * scale / dpi;
	}
	
	public final void setItems(final List items) {
		this.items = items;
		notifyDataSetChanged();
	}
	public final int getCount() {
		return items.size();
	}

	public final Object getItem(final int pos) {
		return items.get(pos);
	}

	public final long getItemId(final int pos) {
		return pos;
	}

	public final View getView(final int pos, final View convertView, final ViewGroup parent) {
		GameFileStore.logWithCaller("" + pos);

		// Each list element is cast to VoiceItem and each recycled view to MessageItemView, so the
		// list may hold only VoiceItem objects.
		VoiceItem item = (VoiceItem) items.get(pos);

		if ( convertView != null ) {
			MessageItemView v = (MessageItemView) convertView;
			v.refresh(item.image, item.title, item.unlockState, item.index);
			
			return v;
		} else {
			return new MessageItemView( this, context, item.image, item.title, item.unlockState, item.index);
		}
	}

}
