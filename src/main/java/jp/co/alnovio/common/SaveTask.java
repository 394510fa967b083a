/*
 * Runs as an AsyncTask. The first parameter becomes the mode, the server reply is split into
 * name=time,data items, and each item is either merged as unlock data or written as a save file.
 * The result is a dialog id that onPostExecute shows after removing the progress dialogs; for
 * example, reply "-2" gives 170014.
 */
package jp.co.alnovio.common;

import android.os.AsyncTask;

/**
 * サーバからのバックアップ読込みタスク
 * 要求 (GET): mode=save&uid=アカウント
 * 応答: 保存した時の 名前=時刻(秒),Base64データ&... / -1 ユーザ情報なし / -2 データなし / -3 保存期間切れ
 */
final class SaveTask extends AsyncTask
{
	private final FileAdmin admin;

	SaveTask(FileAdmin admin)
	{
		this.admin = admin;
	}

	protected void onPreExecute()
	{
		admin.showDialog(170006);
	}

	protected Object doInBackground(Object... params)
	{
		publishProgress(new Integer[]{170009});
		byte[] ret = FileAdmin.fetchFromServer("mode=" + params[0] + "&uid=" + GameFileStore.getGoogleAccounts(), false);
		if (ret == null)
		{
			// A null reply and any failed write both end with 170010; items already written before
			// a failure stay written.
			return 170010;
		}
		String result = new String(ret);
		if (result.startsWith("-"))
		{
			return result.equals("-1") ? 170015 : result.equals("-2") ? 170014 : result.equals("-3") ? 170011 : 170016;
		}

		// system.dat は解除状態を合成、セーブデータは時刻付きで書き込む
		String[] items = result.split("&");
		for (int i = 0; i < items.length; i++)
		{
			int eq = items[i].indexOf('=');
			String name = items[i].substring(0, eq);
			String[] value = items[i].substring(eq + 1).split(",");
			byte[] data = FileAdmin.decodeBase64(value[1].getBytes());
			if (!(name.equals("system.dat") ? FileAdmin.mergeUnlockData(data) : FileAdmin.writeSaveData(name, Long.parseLong(value[0]), data)))
			{
				return 170010;
			}
		}
		return 170012;
	}

	protected void onProgressUpdate(Object... values)
	{
		admin.removeDialog(170006);
		admin.showDialog((Integer) values[0]);
	}

	protected void onPostExecute(Object result)
	{
		admin.removeDialog(170006);
		admin.removeDialog(170009);
		admin.showDialog((Integer) result);
	}
}
