/*
 * Checks the data directory against GameFileStore.fileEntries in the background and then deletes
 * files that no entry accounts for. processFiles first lists the directory into fileNames. For
 * each entry it then reads the contents, decodes .jpg/.png data to find broken images, renames a
 * file kept under its numeric pageIndex back to its own name, and tidies names ending in "_",
 * striking each matched name from fileNames. Counts go into the shared FaChgPath fields, and
 * progress is reported to its progress dialog. onPreExecute clears FaChgPath's current activity,
 * and onPostExecute or onCancelled puts it back.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * データ検査タスク
 */
final class DataCheckTask extends AsyncTask implements DialogInterface.OnCancelListener
{
	/**
	 * Activity that was current when the task started; onPreExecute captures it and the completion
	 * callbacks restore it.
	 */
	private WeakReference activityRef;

	/**
	 * Screen owning the progress dialog and the counters, held weakly; every use casts get() to
	 * FaChgPath.
	 */
	private WeakReference pathRef;

	/**
	 * Directory holding the data files: GameFileStore.baseDir plus "data/", fixed at construction.
	 */
	private String dataDir;

	/** data ディレクトリ内のファイル名一覧. */
	private List fileNames;

	// タスク初期化
	public DataCheckTask(FaChgPath path)
	{
		pathRef = new WeakReference(path);

		dataDir = GameFileStore.baseDir + "data/";
	}

	/**
	 * ファイル定義を読み込みながら存在チェックを実施する.
	 * @return チェック結果 (現在無視)
	 */
	private Integer processFiles()
	{
		// 一覧を読み込み用配列に格納
		File ddir = new File(dataDir);
		// Collect every plain file in the data directory except disk.id. Entries matched by the
		// definition table are removed below, so whatever remains is treated as an orphan. A
		// missing data directory lists nothing.
		fileNames = new ArrayList();
		String[] fs = ddir.list();
		for (int a = 0; fs != null && a < fs.length; a++)
		{
			File f = new File(dataDir + fs[a]);
			if (f.isDirectory())
			{
				// ディレクトリは無視
			}
			else if (fs[a].equals("disk.id"))
			{
				// disk.id は無視
			}
			else
			{
				fileNames.add(fs[a]);
			}
		}

		// カウントリセット
		FaChgPath path = (FaChgPath) pathRef.get();
		// Both counts start at the size of the directory listing, and the dialog's maximum is
		// taken from it.
		path.fileCount = path.totalCount = fileNames.size();
		path.errorCount = path.cleanedCount = 0;

		path.progressDialog.setMax(path.totalCount);
		path.progressDialog.setProgress(0);

		// 処理数取得
		DownloadService.pendingCount = 3;
		final int fc = GameFileStore.fileEntries.length;

		// Main pass, one iteration per definition entry, with the entry index a published as
		// progress.
		for (int a = 0; a < fc; a++)
		{
			// キャンセル確認
			if (isCancelled())
			{
				// A cancelled run publishes -1 before returning; AsyncTask then calls onCancelled
				// instead of onPostExecute.
				publishProgress(new Integer[]{-1});
				return 0;
			}

			// data ファイルの最終確認
			boolean ok = true;

			// A null read counts as an error and skips the image, rename and cleanup steps, but
			// the entry's name is still struck from fileNames below, so the file is not deleted as
			// an orphan.
			byte[] srcdata = GameFileStore.readFile(GameFileStore.fileEntries[a].fileName);
			if (srcdata == null)
			{
				ok = false;

				// カウント
				path.errorCount += 1;
			}

			if (ok)
			{
				// Only names ending in .jpg or .png are decoded; a null Bitmap means the bytes are
				// not a decodable image, so writeReadError is called for the name and an error is
				// counted.
				if (GameFileStore.fileEntries[a].fileName.endsWith(".jpg") || GameFileStore.fileEntries[a].fileName.endsWith(".png"))
				{
					BitmapFactory.Options opt = new BitmapFactory.Options();
					Bitmap bmp;

					opt.inPurgeable = true;
					bmp = BitmapFactory.decodeByteArray(srcdata, 0, srcdata.length, opt);
					if (bmp == null)
					{
						ok = false;

						// 故障データ削除
						GameFileStore.writeReadError(GameFileStore.fileEntries[a].fileName);

						// カウント
						path.errorCount += 1;
					}
				}

			}

			if (ok)
			{
				// data ファイル所在確認と改名修正
				if (GameFileStore.fileEntries[a].pageIndex != 0) {
					// スワップファイルの確認
					int v = GameFileStore.fileEntries[a].pageIndex;

					// The entry is stored under its page number: for example, pageIndex 12 means
					// "data/12" is renamed to "data/" plus fileName.
					File f = new File(dataDir + v);
					if (f.renameTo(new File(dataDir + GameFileStore.fileEntries[a].fileName)))
					{
						// スワップファイルを書き戻し
						GameFileStore.fileEntries[a].pageIndex = 0;
						// The rename is kept only if the reread equals srcdata, which was read
						// before the rename, and saveEntryRecord records pageIndex 0. Otherwise
						// the file goes back to its number and pageIndex is restored, and only a
						// failed rename-back counts as an error.
						byte[] newdata = GameFileStore.readFile(GameFileStore.fileEntries[a].fileName);
						if (newdata != null && Arrays.equals(srcdata, newdata) && saveEntryRecord(a)) {
							// ok
						}
						else {
							f = new File(dataDir + GameFileStore.fileEntries[a].fileName);
							if (f.renameTo(new File(dataDir + v)))
							{
								GameFileStore.fileEntries[a].pageIndex = v;
							}
							else
							{
								// カウント
								path.errorCount += 1;
							}
						}
					}
				}
				else
				{ // 非スワップファイルの確認
					// When toBackupName gives a name ending in "_" and a file sits under the plain
					// name, the plain copy is deleted if the "_" name exists (counted as cleaned),
					// or else renamed to it.
					File f = new File(dataDir + GameFileStore.fileEntries[a].fileName);
					String backFileName = GameFileStore.toBackupName(GameFileStore.fileEntries[a].fileName);
					if (backFileName.endsWith("_") && f.exists())
					{
						// 不要な _ を削除
						File f2 = new File(dataDir + backFileName);
						if (f2.exists())
						{
							if (f.delete())
							{
								path.cleanedCount += 1;
							}
						}
						else
						{
							f.renameTo(f2);
						}
					}
				}
			}

			// 一覧有効エントリの削除
			int f;
			// Strikes the name the entry now lives under: the number while pageIndex is nonzero,
			// otherwise the toBackupName form.
			if (GameFileStore.fileEntries[a].pageIndex != 0)
			{
				f = fileNames.indexOf(String.valueOf(GameFileStore.fileEntries[a].pageIndex));
			}
			else
			{
				f = fileNames.indexOf(GameFileStore.toBackupName(GameFileStore.fileEntries[a].fileName));
			}

			if (f >= 0)
			{
				fileNames.remove(f);
			}

			// 進捗出力
			publishProgress(new Integer[]{a});
		}

		// 一覧の残り部分を確認
		final int fcnt = fileNames.size();
		// The second pass walks the leftovers from the end, and b counts up so progress continues
		// from fc + 1.
		for (int a = fcnt - 1, b = 0; a >= 0; a -= 1, b += 1)
		{
			// 定義ヒット有無確認
			int c;
			try
			{
				// Numeric names are matched against pageIndex values; a NumberFormatException
				// sends other names to a match against fileName.
				int f = Integer.parseInt((String) fileNames.get(a));

				for (c = 0; c < fc; c += 1)
				{
					if (f == GameFileStore.fileEntries[c].pageIndex)
					{
						break;
					}
				}
			}
			catch (NumberFormatException e)
			{
				String f = (String) fileNames.get(a);
				for (c = 0; c < fc; c += 1)
				{
					if (f.equals(GameFileStore.fileEntries[c].fileName))
					{
						break;
					}
				}
			}

			// c reaching fc means no entry claimed the name, so the file is deleted, and
			// cleanedCount rises only if the delete succeeds.
			if (c == fc)
			{
				// 定義にないファイルを削除
				File f = new File(dataDir + fileNames.get(a));
				if (f.delete())
				{
					path.cleanedCount += 1;
				}
			}

			// 進捗出力
			publishProgress(new Integer[]{fc + b + 1});
		}

		// The result is always 0, and onPostExecute shows the same dialog whatever it is.
		return 0;
	}

	/**
	 * エントリの内容を file.lst に反映する.
	 *
	 * @param index 再保存するエントリインデクス
	 * @return 実行結果
	 */
	private static boolean saveEntryRecord(int index)
	{
		// 共有のファイル一覧が未作成なら全エントリから作成する
		if (GameFileStore.fileListData == null)
		{
			// With no shared list buffer, builds one of fc * 58 + 10 bytes, writes both headers
			// and every entry without saving; on any failure the buffer is dropped, so a later
			// call rebuilds it.
			final int fc = GameFileStore.fileEntries.length;
			GameFileStore.fileListData = new byte[fc * 58 + 10];
			GameFileStore.encodeLongHeader(GameFileStore.fileListData, GameFileStore.dataVersion);
			GameFileStore.encodeShortHeader(GameFileStore.fileListData, (short) fc);
			for (int a = 0; a < fc; a++)
			{
				if (!GameFileStore.writeEntry(a, false, null))
				{
					GameFileStore.fileListData = null;
					return false;
				}
			}
		}

		// 該当エントリを記録し、一覧全体を file.lst に保存
		return GameFileStore.writeEntry(index, true, null);
	}

	/**
	 * バックグランドループ.
	 *
	 * @param params the params
	 * @return such as 実行結果 (現在無視)
	 */
	protected Object doInBackground(Object... params)
	{
		// Runs on the worker thread, and its return value is handed to onPostExecute.
		return processFiles();
	}

	/**
	 * Interrupt action
	 *
	 * @param dialog the dialog
	 */
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling the progress dialog cancels the task; processFiles polls isCancelled once per
		// entry.
		cancel(true);
	}

	/**
	 * タスク cancelled.
	 */
	protected void onCancelled()
	{
		// Keeps only the 2 bit of pendingCount, which processFiles set to 3, then replaces the
		// progress dialog with dialog 102002.
		DownloadService.pendingCount &= 2;
		((FaChgPath) pathRef.get()).progressDialog.dismiss();
		((FaChgPath) pathRef.get()).showDialog(102002);

		FaChgPath.setCurrentActivity((OHActivity) activityRef.get());
	}

	/**
	 * タスク post execute
	 *
	 * @param result  such as 実行結果 (現在無視)
	 */
	protected void onPostExecute(Object result)
	{
		// Same cleanup as cancellation, but shows dialog 102001.
		DownloadService.pendingCount &= 2;
		((FaChgPath) pathRef.get()).progressDialog.dismiss();
		((FaChgPath) pathRef.get()).showDialog(102001);

		FaChgPath.setCurrentActivity((OHActivity) activityRef.get());
	}

	/**
	 * タスク pre execute
	 */
	protected void onPreExecute()
	{
		// The current activity is saved and then cleared for the task's lifetime; both completion
		// callbacks put it back.
		activityRef = new WeakReference(FaChgPath.getCurrentActivity());

		FaChgPath.setCurrentActivity(null);

		((FaChgPath) pathRef.get()).showDialog(102000);
	}

	/**
	 * タスク progress update
	 *
	 * @param values ループ進捗
	 */
	protected void onProgressUpdate(Object... values)
	{
		// Each publishProgress call passes a single-element Integer array, so arg[0] is the
		// position.
		Integer[] arg = (Integer[]) values;

		((FaChgPath) pathRef.get()).progressDialog.setProgress(arg[0]);
	}
}
