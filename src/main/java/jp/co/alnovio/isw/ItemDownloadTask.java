/*
 * Redeems a typed code in the background. It asks the server about the code and, for an item not
 * yet unlocked, downloads its file, stores it in the pack data and marks the item unlocked.
 * doInBackground produces an integer result code. onPostExecute runs on the UI thread, closes
 * dialog 130001 and maps that code to one result dialog on the input screen. storeItemData edits
 * GameFileStore's shared static file table and rolls it back when writing fails. The screen is
 * held only through a weak reference, so the task does not keep it alive.
 */
package jp.co.alnovio.isw;

import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import jp.co.alnovio.common.DownloadService;
import jp.co.alnovio.common.GameFileStore;

// コード入力画面で特典コードを照会し、該当ファイルをダウンロードするタスク

final class ItemDownloadTask extends AsyncTask {

	// タスクの終了後にダイアログを出すためのコード入力画面への弱参照
	WeakReference inputRef;
	
	ItemDownloadTask(final CodeInput input) {
		inputRef = new WeakReference(input);
	}
	
	@Override
	protected final Object doInBackground(final Object ... params) {
		try {
			// params are cast to String[], and params[0] is the code.
			return fetchItem((String []) params);
		} catch ( NumberFormatException | ArrayIndexOutOfBoundsException e ) {
			// A reply that is not the expected numbers and fields, such as an error page, counts
			// as an empty one.
			return -4;
		}
	}
	
	@Override
	protected final void onPostExecute(final Object res) {
		final Integer result = (Integer) res;

		CodeInput input = (CodeInput) inputRef.get();
		// The screen is gone (destroyed or recreated), so there is nothing to show the result on.
		if ( input == null )return;
		
		input.removeDialog(130001);
		
		// 各リターンコードにより表示するダイヤログを変える
		switch ( result ) {
			case -9:
				input.showDialog(130008);
				break;
			case -7:
				input.showDialog(130006);
				break;
			case -6:
				input.showDialog(130005);
				break;
			case -3:
				input.showDialog(130009);
				break;
			case -2:
				input.showDialog(130007);
				break;
			case -1:
				input.showDialog(130004);
				break;
			case 0:
				input.showDialog(130002);
				break;
			case 1:
				input.showDialog(130003);
				break;
			default:
				input.showDialog(100);
		}
	}
	
	// コードを照会し、未入手なら該当ファイルをダウンロードして入手済みにする
	private Integer fetchItem(final String [] params) {
		// タスクがキャンセルされているかもしれないので
		if ( isCancelled() ) {
			// -1 is shown as dialog 130004.
			return -1;
		}
		
		final String code = params[0];

		// コードは8文字以上
		if ( code.length() < 8 ) {
			// Codes shorter than eight characters never reach the server. -6 shows dialog 130005,
			// the same dialog the server's -1 reply maps to.
			return -6;
		}

		// ユーザーIDのパラメータ
		String signInOption = GameFileStore.uidParam;
		
		// When uidParam is set, it is sent as the whole user parameter. Otherwise the Google
		// account is used, and with no account the result is -2.
		if ( signInOption == null ) {
			final String googleAccount = GameFileStore.getGoogleAccounts();
			if ( googleAccount == null ) {
				return -2;
			}
			
			signInOption = "&uid=" + googleAccount;
		}

		byte [] ret = null;

		try{ 
			// Only the code is URL-encoded; the user parameter is appended as it stands.
			String getReqUrl = "https://api.example/getdata.php?" + "mode=item&code=" + URLEncoder.encode(code, "UTF-8") + signInOption;
			
			ret = DownloadService.httpGetWithRetry(getReqUrl, false);
			
			// An empty or null reply gives -4, the same as an unreadable one, and any exception
			// during the request gives -5.
			if ( ret == null || ret.length == 0 )return -4;

		} catch ( Exception e ) {
			return -5;
		}
		
		final String result = new String(ret);
		
		// 先頭が"-"ならエラーコード
		if ( result.startsWith("-") ) {
			// Only the first comma-separated field is parsed. A reply starting "-2," gives -7 and
			// dialog 130006, and any value other than -1 and -2 becomes -8.
			int returnCode = Integer.parseInt(result.split(",")[0]);
			
			return returnCode == -1 ? -6 : 
				returnCode == -2 ? -7 : -8;
		} else {

			// A success reply holds, comma-separated and in this order: media id, item name, file
			// name and file size. The item name is mapped to an item id through
			// CodeInput.findItemId.
			final String is[] = new String(ret).split(",");
			final int mediaId = Integer.parseInt(is[0]);
			final int fileId = CodeInput.findItemId(is[1]);
			final String filename = is[2];
			final long fileSize = Long.parseLong(is[3]);
			
			// 入手済み
			if ( GameFileStore.isUnlocked(fileId) >= 0 ) {
				return 1;
			}

			try {
				String getUrl = "https://api.example/getdata.php?" + "mode=dl&fn=" + filename + "&mid=" + mediaId;
				
				ret = DownloadService.httpGet(getUrl);
				
				// pendingCount is set to 3 for the write and masked with 2 on each path below,
				// which clears bit 0 and leaves 2 (3 & 2 = 2).
				DownloadService.pendingCount = 3;
				if ( storeItemData(filename, fileSize, ret) ) {
					DownloadService.pendingCount = (DownloadService.pendingCount & 2);
				} else {
					DownloadService.pendingCount = (DownloadService.pendingCount & 2);
					
					return -9;
				}

			} catch ( Exception e ) {
				DownloadService.pendingCount = (DownloadService.pendingCount & 2);
				
				return -10;
			}

			// 入手済みとして登録する
			final int ids[] = new int[1];
			ids[0] = fileId;

			if ( ! GameFileStore.unlockIds(ids) ) {
				return -11;
			}

			return 0;
		}
	}

	// ダウンロードしたデータをパックファイルに書き込み、ファイル一覧を更新する
	private final static boolean storeItemData(String filename, long fileSize, byte[] mediaData) {

		// Writes the downloaded bytes under filename and returns true when they are stored or
		// already identical. An existing file is found by opening it. A missing one
		// (FileNotFoundException) gets a new entry inserted in name order into
		// GameFileStore.fileEntries, and the previous array is kept so the failure paths can
		// restore it.
		GameFileStore gfs;
		PackFileEntry [] oldFileTable;
		int fileIndex = -1;

		try {

			gfs = new GameFileStore(filename);

			// All remaining decoded content is read so it can be compared byte for byte with the
			// download.
			final byte [] backupData = new byte[gfs.remainingSize()];

			gfs.readDecoded(backupData);

			// 同じ内容が既にあれば書き込まない
			if ( Arrays.equals(mediaData, backupData) )return true;

			// For an existing file, its slot in the table comes from the opened store.
			fileIndex = gfs.sIndex;

		} catch ( FileNotFoundException e ) {
			gfs = null;
		} catch ( OutOfMemoryError | Exception e ) {
			// Running out of memory or any other error while reading counts as failure before
			// anything has been changed.
			return false;
		}

		if ( gfs == null ) {
			// ファイル名順の一覧から二分探索で位置を探す
			final int numEntries = GameFileStore.fileEntries.length;
			// Binary search over the sorted names, starting at index 0. For names [b, d, f] and
			// "e": at 0 (b<e) min=0 and next is 1; at 1 (d<e) min=1 and next is 2; at 2 (f>e)
			// max=2 and next is 1; at 1 again next stays 1, so min becomes 2 and "e" goes at 2.
			// For "z" the result is 3, the end of the table.
			int insertPos = 0;
			int searchMin = 0, searchMax = numEntries;

			do {
				final int result = GameFileStore.fileEntries[insertPos].fileName.compareTo(filename);
				if ( result == 0 ) {searchMin = insertPos; break;}
				else if ( result < 0 )searchMin = insertPos;
				else searchMax = insertPos;
				final int next = (searchMin + searchMax) / 2;

				// 位置が動かなくなったら挿入位置とする
				if ( next == insertPos ) {
					if ( result < 0 )searchMin++;
					break;
				}
				insertPos = next;
			} while ( true );

			fileIndex = searchMin;

			// A name equal to an existing entry reuses that slot and leaves the table as it is.
			if ( fileIndex < numEntries && GameFileStore.fileEntries[fileIndex].fileName.equals(filename) ) {
				oldFileTable = null;
			} else {
				// The new table is the old one with a gap opened at fileIndex; entries from
				// fileIndex onward shift one place right.
				final PackFileEntry newTable[] = new PackFileEntry[numEntries + 1];
				System.arraycopy(GameFileStore.fileEntries, 0, newTable, 0, fileIndex);
				
				System.arraycopy(GameFileStore.fileEntries, fileIndex, newTable, fileIndex + 1, numEntries - fileIndex);
				
				final PackFileEntry newEntry = new PackFileEntry();
				newEntry.fileName = filename;
				newEntry.fileSize = fileSize;
				newEntry.signature = "        ";
				// shortName is the last four characters of the file name.
				newEntry.shortName = filename.substring(filename.length() - 4);
				newEntry.enabled = false;
				newEntry.key = new byte[8];
				newTable[fileIndex] = newEntry;

				// 失敗したときに戻せるように元の一覧を残しておく
				oldFileTable = GameFileStore.fileEntries; 
				GameFileStore.fileEntries = newTable;
			}
		} else {
			oldFileTable = null;
		}

		try {

			if ( ! GameFileStore.writeEntryEncrypted(mediaData, fileIndex) ) {
				if ( oldFileTable != null )GameFileStore.fileEntries = oldFileTable;
				return false;
			}

			// The 10 is an 8-byte version plus a 2-byte entry count, followed by 58 bytes per
			// entry, so 3 entries need 184 bytes.
			final int newHeaderSize = GameFileStore.fileEntries.length * 58 + 10;

			// A missing or too-small buffer is rebuilt whole with every entry written into it;
			// after that, the changed entry is written again with true.
			if ( GameFileStore.fileListData == null || GameFileStore.fileListData.length < newHeaderSize ) {
				// 一覧のバッファが足りなければ作り直す
				GameFileStore.fileListData = new byte[newHeaderSize];
				final ByteBuffer bb = ByteBuffer.wrap(GameFileStore.fileListData);
				bb.order(ByteOrder.LITTLE_ENDIAN);

				bb.putLong(GameFileStore.dataVersion);
				bb.putShort( (short) GameFileStore.fileEntries.length );
				for ( int i = 0; i < GameFileStore.fileEntries.length; ++i ) GameFileStore.writeEntry(i, false, null);
			}

			GameFileStore.writeEntry(fileIndex, true, null);
			return true;
		}
		catch ( OutOfMemoryError e ) {
		}
		catch ( Exception e ) {
			GameFileStore.logWithCaller("ERROR:" + e);
		}
		
		// 失敗したときは元の一覧に戻す
		if ( oldFileTable != null )GameFileStore.fileEntries = oldFileTable;
		return false;
	}

}
