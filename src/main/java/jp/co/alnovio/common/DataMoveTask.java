/*
 * Copies every data file and old save file from storage under GameFileStore.baseDir to the
 * external root, checks each copy, and then switches the program's storage paths over. moveFiles
 * builds replacement entries in fl with pageIndex 0 and new timestamps, copies saves named "isw"
 * plus a number with .SAV or .SCT, and renumbers them on clashes. It pauses by polling
 * awaitingConfirm while FaChgPath shows a dialog. Afterwards it copies disk.id, writes the new
 * file list from fl, commits the "dlpath" preference, updates fileEntries and the GameFileStore
 * paths, and deletes the old files. The integer it returns is a dialog id that onPostExecute
 * passes to showDialog.
 */
package jp.co.alnovio.common;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.alnovio.isw.PackFileEntry;

final class DataMoveTask extends AsyncTask implements DialogInterface.OnCancelListener
{
	/**
	 * Activity that was current at start; onPreExecute captures it and the completion callbacks
	 * restore it.
	 */
	private WeakReference activityRef;

	/**
	 * FaChgPath holding the dialog, the counters and awaitingConfirm, shared between the worker
	 * thread and the UI thread.
	 */
	private WeakReference pathRef;

	private String dataDir;

	/**
	 * Target data directory under GameFileStore.externalRoot; the constructor creates it when it
	 * is not already a directory.
	 */
	private String saveDir;

	public DataMoveTask(FaChgPath path)
	{
		pathRef = new WeakReference(path);

		dataDir = GameFileStore.baseDir + "data/";

		// 保存ルートの構築
		saveDir = GameFileStore.externalRoot + "/jp.co.alnovio.isw/data/";
		File f = new File(saveDir);
		if (!f.isDirectory())
		{
			f.mkdirs();
		}
	}

	private Integer moveFiles()
	{
		// 進捗リセット
		((FaChgPath) pathRef.get()).progressDialog.setMax(((FaChgPath) pathRef.get()).totalCount);
		((FaChgPath) pathRef.get()).progressDialog.setProgress(0);

		// fl holds one replacement entry per fileEntries slot; fileEntries itself changes only
		// after the list and the preference are saved, so any earlier return leaves it as it was.
		final int fc = GameFileStore.fileEntries.length;
		PackFileEntry[] fl = new PackFileEntry[fc];

		for (int a = 0; a < fc; a += 1)
		{
			// キャンセル確認
			if (isCancelled())

			{
				// Returns the same dialog id that onCancelled shows; after a cancel, AsyncTask
				// calls onCancelled rather than onPostExecute.
				return 102002;
			}

			// 新しいエントリを作成
			PackFileEntry entry = GameFileStore.fileEntries[a];
			PackFileEntry n = fl[a] = new PackFileEntry();
			n.fileName = entry.fileName;
			n.signature = entry.signature;
			n.shortName = entry.shortName;
			n.fileSize = entry.fileSize;
			// The copy always lives under its backup name, so the new record has no page number.
			n.pageIndex = 0;
			n.flags = entry.flags;
			n.key = entry.key;
			n.enabled = entry.enabled;

			boolean ok = true;
			try
			{
				// check size and data
				GameFileStore.logWithCaller(GameFileStore.fileEntries[a].fileName);
				// The decoded contents read here (size and dat1) are the reference that the copy
				// is checked against.
				GameFileStore gfs = new GameFileStore(GameFileStore.fileEntries[a].fileName);
				int size = gfs.remainingSize();
				byte[] dat1 = new byte[size];
				ok = gfs.readDecoded(dat1) == size;
				gfs.close();

				if (ok)
				{
					// move data file
					String dataFileName = GameFileStore.toBackupName(GameFileStore.fileEntries[a].fileName);
					File srcDataFile;
					// With pageIndex 0 the toBackupName form is the source if it exists, otherwise
					// the plain name; with a page number it is the numbered file, such as data/12.
					// The destination always uses the backup name.
					if (GameFileStore.fileEntries[a].pageIndex == 0)
					{
						srcDataFile = new File(dataDir + dataFileName);
						if (!srcDataFile.exists())
						{
							srcDataFile = new File(dataDir + GameFileStore.fileEntries[a].fileName);
						}
					}
					else
					{
						srcDataFile = new File(dataDir + GameFileStore.fileEntries[a].pageIndex);
					}
					File destDataFile = new File(saveDir + dataFileName);
					if (!copyFile(srcDataFile, destDataFile))
					{
						ok = false;
					}

					if (ok)
					{
						// 書き込みタイムスタンプを取得。
						n.timestamp = destDataFile.lastModified();

						// check size and data of copied data
						// 改めて読み込み行う
						gfs = new GameFileStore(GameFileStore.fileEntries[a].fileName, (byte) 0);
						// The second read must give the same size and the same bytes as dat1, or
						// the entry fails.
						if (size != gfs.remainingSize())
						{
							ok = false;
						}
						else
						{
							byte[] dat2 = new byte[size];
							ok = gfs.readDecoded(dat2) == size;

							if (!Arrays.equals(dat1, dat2))
							{
								ok = false;
							}
						}
						gfs.close();
					}
				}
			}
			catch (Exception e)
			{
				// Any exception during the check or the copy marks the entry as failed.
				ok = false;
			}

			if (!ok)
			{
				// カウント
				((FaChgPath) pathRef.get()).errorCount += 1;
				// A failed entry is counted in errorCount and its new record gets enabled set to
				// true.
				n.enabled = true;
			}

			// 進捗出力
			publishProgress(new Integer[]{a});
		}

		// 旧セーブファイルの列挙
		File oldBaseDir = new File(GameFileStore.baseDir);
		List sl = new ArrayList();
		String[] fs = oldBaseDir.list();
		// sl keeps the part after "isw", so "isw012.SAV" gives "012.SAV"; names whose middle does
		// not parse as an int are skipped.
		for (int a = 0; a < fs.length; a++)
		{
			String f = fs[a];
			if (f.startsWith("isw") && (f.endsWith(".SAV") || f.endsWith(".SCT")))
			{
				try
				{
					String name = f.substring(3);
					Integer.parseInt(name.substring(0, name.length() - 4));
					sl.add(name);
				}
				catch (Exception e)
				{
					// ignore error
				}
			}
		}

		if (sl.size() > 0)
		{
			// カウント設定
			((FaChgPath) pathRef.get()).saveCount = ((FaChgPath) pathRef.get()).totalCount = sl.size();

			// 102101 is a marker, not a position: onProgressUpdate uses it to set the dialog's
			// maximum to the save count.
			publishProgress(new Integer[]{102101});

			// 旧セーブファイルの転送
			for (int b = 0; b < sl.size(); b += 1)
			{
				// キャンセル確認
				if (isCancelled())
				{
					return 102002;
				}

				// 保存先のチェックとコピー
				String name = new String((String) sl.get(b));
				File oldSave = new File(GameFileStore.baseDir + "isw" + name);
				File f1 = new File(GameFileStore.externalRoot + "/jp.co.alnovio.isw/isw" + name);
				// If the target exists with identical content, only its timestamp is aligned; the
				// save is not copied and no progress is published for it.
				if (f1.exists())
				{
					if (isSameContent(oldSave, f1))
					{
						f1.setLastModified(oldSave.lastModified());
						continue;
					}
					else
					{
						// 重複リネーム
						String suffix = name.substring(name.length() - 4);
						int dv = Integer.parseInt(name.substring(0, name.length() - 4));
						int av = dv + 1;
						if (av == 1000)
						{
							av = 1;
						}

						// 空き名探索
						while (true)
						{
							name = String.format("isw%03d", av);
							f1 = new File(GameFileStore.baseDir + name + suffix);
							if (!f1.exists())
							{
								f1 = new File(GameFileStore.externalRoot + "/jp.co.alnovio.isw/" + name + suffix);
								if (!f1.exists())
								{
									break;
								}
							}
							av += 1;
							if (av == 1000)
							{
								av = 1;
							}
							if (av == dv)
							{
								// 探索終了：セーブファイル転送失敗
								((FaChgPath) pathRef.get()).copyFailCount += 1;
								f1 = null;
								break;
							}
						}
					}
				}
				if (f1 != null)
				{
					if (!copyFile(oldSave, f1))
					{
						// セーブファイル転送失敗
						((FaChgPath) pathRef.get()).copyFailCount += 1;
					}
				}

				// 進捗出力
				publishProgress(new Integer[]{b});
			}
		}

		((FaChgPath) pathRef.get()).awaitingConfirm = false;
		// Any failed entry or save raises awaitingConfirm and requests dialog 102103; the worker
		// then spins until the UI thread clears the flag or the task is cancelled.
		if (((FaChgPath) pathRef.get()).copyFailCount > 0 || ((FaChgPath) pathRef.get()).errorCount > 0)
		{
			((FaChgPath) pathRef.get()).awaitingConfirm = true;
			publishProgress(new Integer[]{102103});
		}

		while (((FaChgPath) pathRef.get()).awaitingConfirm)
		{
			if (isCancelled())
			{
				return 102002;
			}
		}

		// disk.id を書き込み
		File srcFile = new File(dataDir + "disk.id");
		File destFile = new File(saveDir + "disk.id");
		// If disk.id cannot be copied to the target, nothing is written and 102104 is returned.
		if (!copyFile(srcFile, destFile))
		{
			return 102104;
		}

		// ファイル一覧データを新領域に再構築 (移転処理中のみ有効)
		byte[] flb = GameFileStore.fileListData;
		// inst records whether the shared list buffer is built here, so the failure paths can drop
		// it rather than leave a half-built one.
		boolean inst = flb == null;
		if (inst)
		{
			GameFileStore.fileListData = flb = new byte[GameFileStore.fileEntries.length * 58 + 10];

			GameFileStore.encodeLongHeader(flb, GameFileStore.dataVersion);

			// fc を格納
			GameFileStore.encodeShortHeader(flb, (short) fc);

			// 全エントリを書き込み
			for (int a = 0; a < fc; a++)
			{
				if (!GameFileStore.writeEntry(a, false, null))
				{
					GameFileStore.fileListData = null;

					return 102104;
				}
			}
		}

		// バックアップ用領域をコピー
		byte[] bkb = new byte[flb.length];
		// bkb receives only the leading 10 bytes of flb and becomes the shared buffer; the entry
		// writes fill it from fl, while flb keeps the old list for rollback.
		System.arraycopy(flb, 0, GameFileStore.fileListData = bkb, 0, 10);

		// ファイル一覧を現在処理中以外は保存
		int a;
		// Entries 0 to fc - 2 are written without saving, and the final call writes entry fc - 1
		// and saves. A break leaves a below fc - 1, which takes the failure branch; with fc equal
		// to 1 only the final write runs.
		for (a = 0; a < fc - 1; a++)
		{
			if (!GameFileStore.writeEntry(a, false, fl))
			{
				break;
			}
		}

		// 最終エントリを書き込み (finish 処理付き)
		if (a != fc - 1 || !GameFileStore.writeEntry(a, true, fl))
		{
			// 書き込みに失敗した場合、ファイル一覧データを元に戻す
			if (inst)
			{
				GameFileStore.fileListData = null;
			}
			else
			{
				// Putting flb back restores the previous list as the shared buffer.
				GameFileStore.fileListData = flb;
			}

			return 102104;
		}

		// 保存先をプリファレンスに書き込み
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FaChgPath.appContext).edit();
		editor.putString("dlpath", GameFileStore.externalRoot);
		if (!editor.commit())
		{
			// プリファレンスの記録に失敗した場合
			// 元の表をファイルに書き戻す
			GameFileStore.fileListData = flb;
			// If the preference is not committed, the old list is written back by writeEntry(-1,
			// true, null); the result is 102104 if that succeeds, 102105 if it also fails.
			int ret = 102105;
			if (GameFileStore.writeEntry(-1, true, null))
			{
				ret = 102104;
			}
			if (inst)
			{
				GameFileStore.fileListData = null;
			}

			return ret;
		}

		// The copied entries' pageIndex, timestamp and enabled are applied to fileEntries only
		// after both the list and the preference have succeeded.
		for (a = 0; a < fc; a++)
		{
			PackFileEntry entry = GameFileStore.fileEntries[a];
			PackFileEntry n = fl[a];
			entry.pageIndex = 0;
			entry.timestamp = n.timestamp;
			entry.enabled = n.enabled;
		}

		// basedir の記録域を移動
		String obd = GameFileStore.baseDir;
		// From here on the GameFileStore paths point at the external root; obd keeps the old base
		// directory for the deletions below.
		GameFileStore.storageRoot = GameFileStore.downloadPath = GameFileStore.externalRoot;
		GameFileStore.baseDir = GameFileStore.externalRoot + "/jp.co.alnovio.isw/";

		// データファイルを消去
		File ddir = new File(dataDir);
		// Deletes every plain file in the old data directory, logging each result.
		File[] fa = ddir.listFiles();
		for (a = 0; a < fa.length; a += 1)
		{
			if (!fa[a].isDirectory())
			{
				boolean b = fa[a].delete();
				GameFileStore.logMessage("FaChgPath", "b=" + b + ":lst=" + fa[a].getPath());
			}
		}

		// 旧セーブファイルを消去
		for (a = 0; a < sl.size(); a++)
		{
			// Old saves are deleted whether or not their copy succeeded.
			File f = new File(obd + "isw" + sl.get(a));
			f.delete();
		}

		// 旧ストレージのデータを削除
		File dir = new File(obd);
		fa = dir.listFiles();

		((FaChgPath) pathRef.get()).awaitingConfirm = false;
		boolean del = true;
		// The first plain file left in the old base directory raises awaitingConfirm and requests
		// dialog 102106. After the flag is cleared, that file and all later ones are deleted
		// without asking again. Cancelling during the wait publishes 0 and returns 0.
		for (a = 0; a < fa.length; a++)
		{
			if (!fa[a].isDirectory())
			{
				// 初回のみ削除確認
				if (del)
				{
					((FaChgPath) pathRef.get()).awaitingConfirm = true;
					publishProgress(new Integer[]{102106});

					// 回答待機
					while (((FaChgPath) pathRef.get()).awaitingConfirm)
					{
						if (isCancelled())
						{
							publishProgress(new Integer[]{0});
							return 0;
						}
					}
					del = false;
				}
				fa[a].delete();
			}
		}

		// 各ファイルフォルダは残骸を消去
		GameFileStore.logMessage("FaChgPath", "dir=" + dir.getPath() + ":ddir=" + ddir.getPath());
		// The old base directory is removed only after its data subdirectory is; both deletes must
		// succeed for 102102, otherwise the result is 102107.
		boolean dgot = ddir.delete();
		boolean fgot = dgot && dir.delete();

		return dgot && fgot ? 102102 : 102107;
	}

	/**
	 * ファイルを準備元から移転先に移転する.
	 *
	 * @param srcFile 準備元
	 * @param destFile 移転先
	 * @return the boolean 作業完了状態
	 */
	private static boolean copyFile(File srcFile, File destFile)
	{
		boolean ok = false;
		// 1MB のバッファ
		final int blocksize = 1000000;
		byte[] srcbuf = new byte[blocksize];

		try
		{
			// ファイル準備
			if (srcFile.getName().endsWith("disk.id"))
				GameFileStore.logWithCaller("st1");
			// Copies available() bytes in blocks of at most 1000000, stopping early if a read
			// returns 0; the disk.id branches only log the steps. Success needs isSameContent to
			// confirm the bytes, and the destination then gets the source's timestamp.
			FileInputStream fis = new FileInputStream(srcFile);
			if (srcFile.getName().endsWith("disk.id"))
				GameFileStore.logWithCaller("st2");
			FileOutputStream fos = new FileOutputStream(destFile);
			if (srcFile.getName().endsWith("disk.id"))
				GameFileStore.logWithCaller("st3");

			int size = fis.available();
			int pos = 0;
			int qs;
			if (srcFile.getName().endsWith("disk.id"))
				GameFileStore.logWithCaller("st3:" + size);
			while (pos < size)
			{
				if (size - pos > blocksize)
				{
					qs = fis.read(srcbuf, 0, blocksize);
				}
				else
				{
					qs = fis.read(srcbuf, 0, size - pos);
				}

				if (qs == 0)
				{
					break;
				}

				pos += qs;
				fos.write(srcbuf, 0, qs);
			}
			if (srcFile.getName().endsWith("disk.id"))
				GameFileStore.logWithCaller("st4");
			fis.close();
			if (srcFile.getName().endsWith("disk.id"))
				GameFileStore.logWithCaller("st5");
			fos.close();
			if (srcFile.getName().endsWith("disk.id"))
				GameFileStore.logWithCaller("st6");

			if (srcFile.getName().endsWith("disk.id"))
				GameFileStore.logWithCaller("before disk.id compare");
			if (isSameContent(srcFile, destFile))
			{
				destFile.setLastModified(srcFile.lastModified());
				ok = true;
			}
		}
		catch (Exception e)
		{
			GameFileStore.logException(e);
		}

		return ok;
	}

	/**
	 * Whether content of files is same.
	 *
	 * @param srcFile  準備元
	 * @param destFile 移転先
	 * @return the boolean
	 */
	private static boolean isSameContent(File srcFile, File destFile)
	{
		boolean ok = false;
		// 1MB のバッファ
		final int blocksize = 1000000;
		byte[] srcbuf;
		byte[] destbuf;

		try
		{
			FileInputStream fis = new FileInputStream(srcFile);
			FileInputStream fisDest = new FileInputStream(destFile);

			srcbuf = new byte[blocksize];
			destbuf = new byte[blocksize];

			// Blocks are compared with each buffer zero-filled past qs, so Arrays.equals sees only
			// the bytes read: a last block of 300 bytes compares those 300 bytes plus identical
			// zeros. A short read from the destination or a mismatch ends the loop with pos below
			// size.
			int size = fis.available();
			int pos = 0;
			int qs;

			while (pos < size)
			{
				if (size - pos > blocksize)
				{
					qs = fis.read(srcbuf, 0, blocksize);
				}
				else
				{
					qs = fis.read(srcbuf, 0, size - pos);
					// 最後のブロックは残りを 0 で埋める
					Arrays.fill(srcbuf, qs, blocksize, (byte) 0);
				}

				if (qs == 0 || fisDest.read(destbuf, 0, qs) != qs)
				{
					break;
				}
				Arrays.fill(destbuf, qs, blocksize, (byte) 0);

				ok = Arrays.equals(srcbuf, destbuf);
				if (!ok)
					break;

				pos += qs;
			}

			fis.close();
			fisDest.close();

			// True only if all size bytes matched and the destination is no longer. Matching files
			// also get the source timestamp.
			ok = pos == size && destFile.length() == size;
			if (ok)
			{
				destFile.setLastModified(srcFile.lastModified());
			}
		}
		catch (Exception e)
		{
			// An exception, such as a file that cannot be opened, is logged and the result stays
			// false.
			GameFileStore.logError(e);
		}

		return ok;
	}

	protected Object doInBackground(Object... params)
	{
		// The dialog id returned here reaches onPostExecute.
		return moveFiles();
	}

	public void onCancel(DialogInterface dialog)
	{
		// Cancels the task; moveFiles checks isCancelled per entry, per save and inside each wait
		// loop.
		cancel(true);
	}

	protected void onCancelled()
	{
		// Keeps only the 2 bit of pendingCount and replaces the progress dialog with dialog
		// 102002.
		DownloadService.pendingCount &= 2;
		((FaChgPath) pathRef.get()).progressDialog.dismiss();
		((FaChgPath) pathRef.get()).showDialog(102002);

		FaChgPath.setCurrentActivity((OHActivity) activityRef.get());
	}

	protected void onPostExecute(Object result)
	{
		// The result is the dialog id from moveFiles, shown after the progress dialog closes.
		Integer iret = (Integer) result;
		DownloadService.pendingCount &= 2;
		((FaChgPath) pathRef.get()).progressDialog.dismiss();
		((FaChgPath) pathRef.get()).showDialog(iret);

		FaChgPath.setCurrentActivity((OHActivity) activityRef.get());
	}

	protected void onPreExecute()
	{
		// The current activity is saved and cleared while the task runs; the completion callbacks
		// restore it.
		activityRef = new WeakReference(FaChgPath.getCurrentActivity());

		FaChgPath.setCurrentActivity(null);

		((FaChgPath) pathRef.get()).showDialog(102000);
	}

	protected void onProgressUpdate(Object... values)
	{
		Integer[] arg = (Integer[]) values;

		// 102101 switches the progress dialog to the save phase: the maximum becomes totalCount,
		// which moveFiles set to the save count, and the message changes.
		if (arg[0] == 102101)
		{
			// セーブ段階に入る
			FaChgPath activity = (FaChgPath) pathRef.get();
			if (activity != null)
			{
				activity.progressDialog.setMax(activity.totalCount);
				activity.progressDialog.setMessage("\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306e\u8ee2\u9001 ...");
			}
		}
		else
		{
			// Values of 10000 or more are dialog ids to show; smaller values are progress
			// positions.
			if (arg[0] >= 10000)
			{
				((FaChgPath) pathRef.get()).showDialog(arg[0]);
			}
			else
			{
				((FaChgPath) pathRef.get()).progressDialog.setProgress(arg[0]);
			}
		}
	}
}
