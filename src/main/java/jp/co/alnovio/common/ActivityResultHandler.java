/*
 * Connects in-app purchases to the store. request opens the store's buy screen for an id with
 * request code 10000, and handleActivityResult unlocks the pending id once that result comes back.
 * GameFileStore.tempid must hold the id being bought before the result arrives, because a result
 * naming any other id is ignored.
 */
package jp.co.alnovio.common;

import android.app.Activity;
import android.content.Intent;

import store.BillingStore;

/** アプリ内課金: 購入をストアへ依頼し、その結果（OHActivity.onActivityResult, 要求コード10000）で解放する */
public class ActivityResultHandler
{
	/** GameFileStore.unlockSlot から: ストアの購入画面を開く。結果は onActivityResult へ返る */
	public static void request(int id)
	{
		OHActivity act = OHActivity.getCurrentActivity();
		if (act != null) {
			act.startActivityForResult(BillingStore.buyIntent(act, id), 10000);
		}
	}

	/** 支払い済みの結果のときだけ tempid を解放して 40000 を通知する。それ以外は何も解放しない */
	public static void handleActivityResult(int resultCode, Intent data)
	{
		// Nothing is unlocked for a cancelled purchase, a missing Intent, or a result for an id
		// other than tempid; a missing extra reads as -1.
		if (resultCode != Activity.RESULT_OK || data == null
				|| data.getIntExtra("id", -1) != GameFileStore.tempid) {
			return;
		}
		OHActivity act = OHActivity.getCurrentActivity();
		if (GameFileStore.unlockIds(new int[] { GameFileStore.tempid }) && act != null) {
			act.onDialogEvent(40000);
		}
	}

	/** 購入画面に戻ったら、購入状態を表示し直す */
	public static void onActivityResumed()
	{
		OHActivity act = OHActivity.getCurrentActivity();
		if (act != null) {
			act.onDialogEvent(200);
		}
	}

	/** 保存先が使えるようになったら、ストアにある購入を復元する */
	static void onStorageReady()
	{
		int[] ids = BillingStore.ownedIds();
		if (ids.length > 0) {
			GameFileStore.unlockIds(ids);
		}
	}
}
