/*
 * STAND-IN for the app store's billing (Google Play in-app purchase), which can't be had here.
 * Not the real service. ActivityResultHandler opens it with startActivityForResult (request 10000);
 * it answers every purchase UNPAID (RESULT_CANCELED). Only a test's own call to answerPaid(true)
 * makes it answer paid (RESULT_OK with the item id); ownedIds() lists what it answered paid.
 */
package store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingStore extends Activity
{
	private static boolean paid = false;
	/**
	 * Ownership lives only in this static list and ends with the process, unlike Google Play,
	 * which keeps purchases with the account.
	 */
	private static final ArrayList<Integer> owned = new ArrayList<Integer>();

	/** テスト専用: 支払い済み（true）か未払い（false）で答えさせる */
	public static void answerPaid(boolean answer)
	{
		paid = answer;
	}

	public static Intent buyIntent(Context context, int id)
	{
		return new Intent(context, BillingStore.class).putExtra("id", id);
	}

	public static int[] ownedIds()
	{
		int[] ids = new int[owned.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = owned.get(i);
		}
		return ids;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int id = getIntent().getIntExtra("id", -1);
		if (paid) {
			owned.add(id);
		}
		setResult(paid ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("id", id));
		finish();
	}
}
