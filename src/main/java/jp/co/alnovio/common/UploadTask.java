/*
 * Builds the request body from entry 0 of each backup cache, one item per name in backupNames,
 * posts it, and turns the reply into a dialog id; for example, reply "0" gives 170012. sendTime is
 * stored as "send" only on success, so a failed upload keeps the previous time.
 */
package jp.co.alnovio.common;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * サーバへのバックアップ保存タスク
 * 送信 (POST): mode=svup&uid=アカウント&名前=時刻(秒),Base64データ&...
 * 応答: 0 保存できた / -1 ユーザ情報なし / その他 原因不明
 */
final class UploadTask extends AsyncTask
{
	private final FileAdmin admin;

	/** 送信時刻 (秒) */
	private long sendTime;

	UploadTask(FileAdmin admin)
	{
		this.admin = admin;
	}

	protected void onPreExecute()
	{
		admin.showDialog(170002);
	}

	protected Object doInBackground(Object... params)
	{
		HashMap data = (HashMap) FileAdmin.backupDataCache.get(0);
		HashMap time = (HashMap) FileAdmin.backupTimeCache.get(0);
		StringBuilder body = new StringBuilder("mode=" + params[0] + "&uid=" + GameFileStore.getGoogleAccounts());
		for (int i = 0; i < FileAdmin.backupNames.size(); i++)
		{
			String name = (String) FileAdmin.backupNames.get(i);
			body.append('&').append(name).append('=').append(time.get(name)).append(',').append(FileAdmin.encodeBase64((byte[]) data.get(name)));
		}
		publishProgress(new Integer[]{170003});

		// Seconds since the epoch, taken just before the request is sent.
		sendTime = System.currentTimeMillis() / 1000;
		byte[] ret = FileAdmin.fetchFromServer(body.toString(), true);
		if (ret == null)
		{
			return 170004;
		}
		String result = new String(ret);
		return result.equals("0") ? 170012 : result.equals("-1") ? 170015 : 170016;
	}

	protected void onProgressUpdate(Object... values)
	{
		admin.removeDialog(170002);
		admin.showDialog((Integer) values[0]);
	}

	protected void onPostExecute(Object result)
	{
		admin.removeDialog(170002);
		admin.removeDialog(170003);
		// 保存日を記録
		if ((Integer) result == 170012)
		{
			FileAdmin.lastSendTime = sendTime;
			// commit writes synchronously here on the UI thread.
			FileAdmin.prefs.edit().putLong("send", sendTime).commit();
		}
		admin.showDialog((Integer) result);
	}
}
