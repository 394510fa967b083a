/*
 * Fetches the version text in the background and logs any exception as a null result.
 * onPostExecute then decides on the UI thread and does nothing if the activity is finishing.
 */
package jp.co.alnovio.common;

import android.os.AsyncTask;

/**
 * サーバのデータバージョンを確認するタスク. 新しいデータがあれば 101004、数値以外の応答はアプリが古いとみなして 101003、
 * 接続できなければ再試行の後 100 を表示する。最新なら 30001 でアプリを起動する
 */
final class VersionCheckTask extends AsyncTask<Integer, Void, String>
{
	final init activity;

	VersionCheckTask(init activity)
	{
		this.activity = activity;
	}

	@Override
	protected final String doInBackground(Integer... params)
	{
		try
		{
			byte[] buf = DownloadService.httpGet("https://download.example/getdata.php?type=t&mode=ver"
					+ (GameFileStore.uidParam == null ? "" : GameFileStore.uidParam));
			return buf == null ? null : new String(buf);
		}
		catch (Exception e)
		{
			GameFileStore.logException(e);
			return null;
		}
	}

	@Override
	protected final void onPostExecute(String result)
	{
		if (activity.isFinishing())
		{
			return;
		}
		if (result == null)
		{
			// 3回まで確認し直す
			if (++activity.retryCount < 3)
			{
				// Event 30000 starts another check. retryCount lives on the activity, so the third
				// null result makes it 3 and shows dialog 100.
				activity.onDialogEvent(30000);
			}
			else
			{
				activity.showDialog(100);
			}
			return;
		}
		try
		{
			if (Long.parseLong(result) > GameFileStore.dataVersion)
			{
				activity.showDialog(101004);
			}
			else
			{
				activity.onDialogEvent(30001);
			}
		}
		catch (NumberFormatException e)
		{
			activity.showDialog(101003);
		}
	}
}
