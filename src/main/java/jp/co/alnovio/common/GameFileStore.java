/*
 * Loads and stores the game's encrypted data and drives its audio. A file list of PackFileEntry
 * records, sorted by name, maps each data file to a path under baseDir/data and to an 8-byte key.
 * An instance opens one file through openFile, decrypts it into byFbuf and hands out bytes through
 * readDecoded until close. Static methods write those entries, checksummed save slots and
 * system.dat (a list of unlocked ids plus a payload of flag bytes), all with AES-CBC and a 16-byte
 * IV stored in front of the ciphertext. BGM, voice and effect files are decrypted into numbered
 * temp files in app-private storage and played with MediaPlayer, and a BGM change fades out
 * through handler and fadeTask. baseDir, externalRoot, fileEntries, fileListData, sStrKeyText,
 * script and handler are read here but never assigned, so they must be set before the methods that
 * use them run.
 */
package jp.co.alnovio.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.alnovio.isw.ItemAdapter;
import jp.co.alnovio.isw.PackFileEntry;
import jp.co.alnovio.isw.R;
import jp.co.alnovio.isw.SaveSlot;
import jp.co.alnovio.isw.main;

public final class GameFileStore
{
	/** ボイスのグループ名 */
	public static String[] groupName;
	/**
	 * One array per group of the lines that parseScriptTables reads after the *album marker, each
	 * row holding a name, a category and its file fields.
	 */
	public static ItemEntry[][] dressGroups;
	public static String[] dressGroupName;
	/**
	 * Rows between the *dress and *item markers, with id, title, file, detail, category, name and
	 * value taken from columns 0 to 5 and 7.
	 */
	public static ItemEntry[] item;
	/**
	 * Groups of the rows after *item, split wherever a row has an empty first column; the first
	 * group also starts with the entries of item.
	 */
	public static ItemEntry[][] itemGroup;
	public static String[] itemGroupName;
	/**
	 * For each group counted in parseScriptTables, the number of file fields its rows hold; stays
	 * null when no group had any file field.
	 */
	public static int[] dressGroupCount;
	/** テーブル情報のテキスト行 */
	public static String[] script;
	/** system.dat のキャッシュ */
	static byte [] sSystem;
	/**
	 * Built once by initPlaceholders as a single group of empty entries.
	 */
	public static ItemEntry[][] tipsGroup;
	/** 再生中のBGM */
	public static String currentBgm;
	/** フェードアウト後に再生するBGM */
	static String pendingBgm;
	/**
	 * Looping flag that goes with pendingBgm.
	 */
	static boolean pendingBgmLoop;
	/**
	 * Used by playBgm to post fadeTask after GAP milliseconds.
	 */
	public static Handler handler;
	/** 最後に読み込んだセーブデータの時刻 */
	static public long sSaveDataStamp;
	public static float screenScale;
	public static boolean sFlag;
	public static String uidParam;
	/** ボイスのグループ */
	public static ItemEntry[][] group;
	static public String[] storagePaths = null;
	public static String downloadPath = null;
	public static String storageRoot = null;
	/** データ格納先 */
	public static String baseDir = null;
	public static String packageName = null;
	public static boolean onPrimaryStorage = false;
	/**
	 * Root for the raw constructor, which reads entry files from a data folder below it instead of
	 * baseDir.
	 */
	static String externalRoot = null;
	public static String sdId = null;
	/** 暗号化キー */
	static public byte [] sStrKeyText = null;
	public static long sBaseTime = 0L;
	/** ファイルリストのバッファ */
	public static byte [] fileListData = null;
	/** ファイルリスト管理 */
	static public PackFileEntry [] fileEntries = null;
	public static long dataVersion = 0L;
	public static int[] sIdList = null;
	public static byte[] sBuffer = null;
	/**
	 * Id passed by the last unlockSlot call with a nonnegative id, kept while
	 * ActivityResultHandler handles the request.
	 */
	static int tempid = 0;
	/**
	 * Compared with the requested name in playBgmFile, and likewise lastSe in playSe and lastVoice
	 * in playVoice; a match while the player exists skips reloading the file.
	 */
	private static String lastBgm = null;
	/** BGM */
	static public MediaPlayer sSound = null;
	private static String lastSe = null;
	private static String lastVoice = null;
	/**
	 * Released and cleared by playSe(null).
	 */
	private static AudioTrack sSeTrack = null;
	/** 効果音 */
	private static MediaPlayer sSe = null;
	/** ボイス */
	private static MediaPlayer sVoice = null;
	/**
	 * Set by setCompletionListener and attached to the voice and effect players, not to the BGM
	 * player.
	 */
	private static MediaPlayer.OnCompletionListener soundCompletion = null;
	/**
	 * Index in the bgmN.ogg temp file name; after a stop it becomes one past the highest index
	 * whose file could not be deleted, so 0 when every deletion worked. sSeFileIndex and
	 * sVoiceFileIndex do the same for seN.ogg and vcN.ogg.
	 */
	static private int sFileIndex = 0;
	static private int sSeFileIndex = 0;
	static private int sVoiceFileIndex = 0;
	/**
	 * Fade volume on a 0 to 100 scale; playBgm turns it into a player volume as value squared over
	 * 10000, so 35 gives 0.1225, the same as volSound.
	 */
	static public int volMedia = 35;
	public static float volSound = 0.1225f;
	/**
	 * Milliseconds between fade steps, changed through setFadeDelay.
	 */
	static int GAP = 100;
	static float nowVolume = volMedia;
	static float startVolume = volMedia;
	/**
	 * Volume dropped per fade step: 35 / 10 = 3.5, so a full fade from 35 takes 10 steps.
	 */
	static float volGap = volMedia / 10.0f;
	private static boolean sAvailable = true;
	/**
	 * Posted to handler by playBgm to carry on a fade.
	 */
	private static BgmFadeTask fadeTask = new BgmFadeTask();
	/** ファイルリスト上のインデックス */
	public int sIndex = -1;
	/**
	 * Remains open after openFile only for files with a separately encrypted header; readDecoded
	 * then streams the unencrypted remainder from it.
	 */
	private FileInputStream fisByte = null;
	/**
	 * fisByteの読み飛ばし
	 */
	private int iDummyData = 0;
	/**
	 * Read position in byFbuf; readDecoded also adds bytes read from the stream, so once it passes
	 * byFbuf.length every further read comes from the stream.
	 */
	private int iFpos = 0;
	/**
	 * Decrypted contents, the raw bytes for names starting with stmup, or only the decrypted
	 * header when the file has one.
	 */
	private byte[] byFbuf = null;

	/**
	 * Checked exceptions from openFile, such as FileNotFoundException or BadPaddingException, are
	 * rethrown undeclared through sneakyThrow, so callers catch plain Exception.
	 */
	public GameFileStore(String fname)
	{
		try {
			openFile(fname, false);
		} catch (Exception e) {
			throw GameFileStore.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * externalRoot 配下の data から読み込む
	 */
	public GameFileStore(String fname, byte raw)
	{
		// The value of raw is ignored; choosing this overload is what selects reading from
		// externalRoot.
		try {
			openFile(fname, true);
		} catch (Exception e) {
			throw GameFileStore.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Matches by identity: 0 for the voice player, 1 for the effect player, 2 for the BGM player
	 * and -1 for anything else.
	 */
	public static int indexOfPlayer(MediaPlayer mp) {
		int tp = -1;
		if (mp == sVoice) {
			tp = 0;
		} else if (mp == sSe) {
			tp = 1;
		} else if (mp == sSound) {
			tp = 2;
		}
		return tp;
	}

	/**
	 * テーブル情報からアルバム、ボイス、着せ替えなどの情報を生成する
	 */
	static public void parseScriptTables()
	{
		// Runs only while group is null and needs script filled. The markers are expected in the
		// order *voices, *album, *dress, *item, and each loop goes on from the index where the
		// previous one stopped.
		if (group == null) {
			List<ItemEntry[]> lgroup = new ArrayList<ItemEntry[]>();
			List<ItemEntry> liwkList = new ArrayList<ItemEntry>();
			List<String> lnametmp = new ArrayList<String>();
			List<Integer> ldressGroup = new ArrayList<Integer>();
			int i;
			for (i = 0; i < script.length; i++) {
				if (script[i].startsWith("*voices")) {
					break;
				}
			}
			// Steps past the *voices line itself.
			i++;
			for (; i < script.length; i++) {
				// At *album the group in progress is closed, then group and groupName are
				// published; lgroup holds at least that group, so group[0] exists for the log
				// loop.
				if (script[i].startsWith("*album")) {
					lgroup.add(liwkList.toArray(new ItemEntry[0]));
					liwkList.clear();
					group = lgroup.toArray(new ItemEntry[0][]);
					for (int j = 0; j < group[0].length; j++) {
					    ItemEntry iw = group[0][j];
					    logWithCaller("voicename=" + iw.name);
					}
					lgroup.clear();
					groupName = lnametmp.toArray(new String[0]);
					lnametmp.clear();
					break;
				}
				String[] tp = script[i].split(",");
				// A row such as ",Heroine" splits into "" and "Heroine": the second column becomes
				// the next group name, and the entries gathered so far close the previous group.
				if (tp[0].equals("")) {
					lnametmp.add(tp[1]);
					if (liwkList.size() > 0) {
						lgroup.add(liwkList.toArray(new ItemEntry[0]));
						liwkList.clear();
					}
				} else {
					// Voice row layout: id,title,file,name with an optional fifth column as note.
					ItemEntry cur = new ItemEntry();
					cur.type = 0;
					cur.id = Integer.parseInt(tp[0]);
					cur.title = tp[1];
					cur.file = tp[2];
					cur.name = tp[3];
					if (tp.length == 5) {
						cur.note = tp[4];
					}
					liwkList.add(cur);
				}
			}
			// Counts the file fields of the group being read; it is pushed into ldressGroup and
			// reset at each header row.
			int j = 0;
			for (i++; i < script.length; i++) {
				// The lines between *album and *dress fill dressGroups and dressGroupName.
				if (script[i].startsWith("*dress")) {
					lgroup.add(liwkList.toArray(new ItemEntry[0]));
					liwkList.clear();
					dressGroups = lgroup.toArray(new ItemEntry[0][]);
					lgroup.clear();
					dressGroupName = lnametmp.toArray(new String[0]);
					lnametmp.clear();
					// dressGroupCount is only rebuilt when at least one group had file fields; the
					// final group's count is added here because no header row follows it.
					if (j > 0 || ldressGroup.size() > 0) {
						if (j > 0) {
							ldressGroup.add(j);
						}
						dressGroupCount = new int[ldressGroup.size()];
						for (int ax = 0; ax < ldressGroup.size(); ax++) {
							dressGroupCount[ax] = ldressGroup.get(ax);
						}
					}
					// The name 衣装 is left in lnametmp so that it names the first item group.
					lnametmp.add("衣装");
					break;
				}
				String[] tp = script[i].split(",");
				if (tp[0].equals("")) {
					lnametmp.add(tp[1]);
					if (liwkList.size() > 0) {
						lgroup.add(liwkList.toArray(new ItemEntry[0]));
						liwkList.clear();
					}
					if (j > 0) {
						ldressGroup.add(j);
						j = 0;
					}
				} else {
					// Row layout name,category,file1,file2,...; the files are joined back with
					// commas and each one adds 1 to j. For example "A,cat,f1,f2" gives file
					// "f1,f2" and j += 2.
					ItemEntry cur = new ItemEntry();
					cur.name = tp[0];
					cur.category = tp[1];
					for (int ax = 0; ax < tp.length - 2; ax++) {
						if (ax == 0) {
							cur.file = tp[ax + 2];
						} else {
							cur.file += "," + tp[ax + 2];
						}
						j++;
					}
					liwkList.add(cur);
				}
			}
			
			// Each row up to *item is read as id,title,file,detail,category,name with value taken
			// from column 7; column 6 is not read.
			for (i++; i < script.length; i++) {
				if (script[i].startsWith("*item")) {
					break;
				}
				String[] tp = script[i].split(",");
				ItemEntry cur = new ItemEntry();
				cur.type = 0;
				cur.id = Integer.parseInt(tp[0]);
				cur.title = tp[1];
				cur.file = tp[2];
				cur.detail = tp[3];
				cur.category = tp[4];
				cur.value = Integer.parseInt(tp[7]);
				cur.name = tp[5];
				liwkList.add(cur);
			}
			// liwkList is not cleared here, so these rows also open the first itemGroup group,
			// which is named 衣装.
			item = liwkList.toArray(new ItemEntry[0]);
			// After *item a header row closes the current group and adds a name; other rows are
			// id,title,type,detail,category,name,value.
			for (i++; i < script.length; i++) {
				String[] tp = script[i].split(",");
				OHActivity.logMessage("TitleActivity", script[i] + ":" + tp[0] + ":" + tp[1]);
				if (tp[0].equals("")) {
					lnametmp.add(tp[1]);
					lgroup.add(liwkList.toArray(new ItemEntry[0]));
					liwkList.clear();
					continue;
				}
				ItemEntry cur = new ItemEntry();
				cur.id = Integer.parseInt(tp[0]);
				cur.title = tp[1];
				cur.type = Integer.parseInt(tp[2]);
				cur.detail = tp[3];
				cur.category = tp[4];
				cur.value = Integer.parseInt(tp[6]);
				cur.name = tp[5];
				liwkList.add(cur);
			}
			// Each header closes one group and this closes the last, so itemGroup and
			// itemGroupName end with the same length.
			lgroup.add(liwkList.toArray(new ItemEntry[0]));
			itemGroup = lgroup.toArray(new ItemEntry[0][]);
			itemGroupName = lnametmp.toArray(new String[0]);
		}
	}

	/**
	 * Delay in milliseconds between BGM fade steps.
	 */
	public static void setFadeDelay(int xd) {
		GAP = xd;
	}

	public static void setContext (Context cont) {
		Logger.init(cont);
	}

	public static void setCompletionListener(
			MediaPlayer.OnCompletionListener event) {
		soundCompletion = event;
	}

	/**
	 * Takes stack frame 3 as the calling method and keeps only the class name after its last dot
	 * as the log tag.
	 */
	public static void logWithCaller(String strText) {
	    StackTraceElement stkEl;
	    stkEl = Thread.currentThread().getStackTrace()[3];
	    String instName = stkEl.getClassName();
	    int p = instName.lastIndexOf(".");
	    if (p >= 0) {
	    	instName = instName.substring(p + 1);
	    }
		OHActivity.logMessage(instName, stkEl.getMethodName() + ":" + strText);
	}

	public static void logMessage(String strTag, String strText) {
		OHActivity.logMessage(strTag, strText);
	}

	public static void logError(Throwable err) {
		Logger.writeError(err);
	}

	/**
	 * Writes x little-endian into bytes 0 to 7; with the short at bytes 8 and 9 from
	 * encodeShortHeader this forms the 10-byte header that writeEntry's records follow.
	 */
	public static void encodeLongHeader(byte[] bybuf, long x) {
		ByteBuffer bb = ByteBuffer.wrap(bybuf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putLong(0, x);
	}

	public static void encodeShortHeader(byte[] bybuf, short x) {
		ByteBuffer bb = ByteBuffer.wrap(bybuf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putShort(8, x);
	}

	/**
	 * TIPSデータ用の空のテーブルを作成
	 */
	public static void initPlaceholders(String[] textItem) { 
		// Only the first call has effect; it builds one group of textItem.length empty entries.
		if (null == tipsGroup) {
			List<ItemEntry> entries = new ArrayList<ItemEntry>();
			List<ItemEntry[]> lgroup = new ArrayList<ItemEntry[]>();
			ItemEntry cur;
		    for (int i = 0; i < textItem.length; i++) {
				cur = new ItemEntry();
		    	entries.add(cur);
		    }
		    lgroup.add(entries.toArray(new ItemEntry[0]));
			tipsGroup = lgroup.toArray(new ItemEntry[0][]);
			return;
		}
	}
	
	/**
	 * ｕｎｌｏｃｋフラグを書き込む
	 */
	public static boolean unlockSlot(int id, OHActivity act) {
		// A negative id rewrites system.dat with no ids and the current payload, which empties the
		// unlocked list. Otherwise the id goes to ActivityResultHandler.request and true is
		// returned without waiting for any result.
		OHActivity.logMessage("OHLib", "unlock:" + id);
		if (id < 0)
		{
			// readSystemPayload returns null on failure, which writeSystemData treats as an empty
			// payload.
			byte[] wb = readSystemPayload();
			return writeSystemData(null, wb);
		} else {
			tempid = id;
			OHActivity.setCurrentActivity(act);
			ActivityResultHandler.request(id);
			return true;
		} 
	}

	/**
	 * With idx -1 the buffer is written out as file.lst unchanged. Otherwise the entry is copied
	 * into its 58-byte record at 10 + idx * 58 (idx 2 starts at 126), and it is written only when
	 * fEncode is true.
	 */
	public static boolean writeEntry(int idx, boolean fEncode, PackFileEntry[] stTemp) {
		boolean fFlag = false;
		PackFileEntry stFl;
		// A null stTemp means fileEntries.
		if (stTemp == null) {
			stTemp = fileEntries;
		}
		if (idx == -1) {
			fFlag = writeNamedFile(fileListData, "file.lst");
		} else {
			stFl = stTemp[idx];
			ByteBuffer byHead = ByteBuffer.wrap(fileListData);
			byHead.order(ByteOrder.LITTLE_ENDIAN);
			int baseindex = idx * 58 + 10;
			// Record layout: pageIndex short at 0, key at 2, fileSize long at 10, timestamp long
			// at 18, flags int at 26, last 4 name bytes at 30, name bytes from 34, signature 8
			// bytes at 50.
			byHead.putShort(baseindex + 0, (short)stFl.pageIndex);
			System.arraycopy(stFl.key, 0, fileListData, baseindex + 2, 8);
			byHead.putLong(baseindex + 10, stFl.fileSize);
			byHead.putLong(baseindex + 18, stFl.timestamp);
			byHead.putInt(baseindex + 26, stFl.flags);
			logAdvMessage(stFl.fileName, "st13:" + stFl.flags);
			try {
				byte[] btm = stFl.fileName.getBytes("UTF8");
				System.arraycopy(btm, 0, fileListData, baseindex + 34, btm.length);
				// The last four bytes of the UTF-8 name are also stored at offset 30, for example
				// ".ogg".
				System.arraycopy(btm, btm.length - 4, fileListData, baseindex + 30, 4);
				System.arraycopy(stFl.signature.getBytes("UTF8"), 0, fileListData, baseindex + 50, 8);
				
				if (fEncode) {
					fFlag = writeNamedFile(fileListData, "file.lst");
				} else {
					fFlag = true;
				}
			} catch (Exception e) {
				logException(e);
			}
		}
		return fFlag;
	}

	/**
	 * BGMの再生。再生中のBGMがあればフェードアウトしてから切り替える
	 */
	public static boolean playBgm(String sound, boolean loop) {
		// Without a player the sound starts at once. A different sound, or null, starts a fade
		// instead: one step now (35 - 3.5 = 31.5 gives volume 0.099225), the request kept in
		// pendingBgm and fadeTask posted. Asking for the current BGM does nothing.
		if (sSound == null) {
			playBgmFile(sound, loop);
			currentBgm = sound;
			pendingBgm = null;
		} else if (currentBgm == null || sound == null || !currentBgm.equals(sound)) {
			nowVolume = nowVolume - volGap;
			float vol = nowVolume * nowVolume / 10000.0f;
			sSound.setVolume(vol, vol);
			currentBgm = null;
			pendingBgm = sound;
			pendingBgmLoop = loop;
			handler.postDelayed(fadeTask, GAP);
			OHActivity.logMessage("OHLib", "playBgm");
		}
		return true;
	}

	/**
	 * 保存データの書き込み
	 * @return　ファイル書き込みチェック
	 */
	public static boolean saveSlot(boolean crypt, int nofile, byte [] byBuf)
	{
		// Time 0 leaves the file's modification time as the write set it.
		return writeSaveData(crypt, nofile, byBuf, 0);
	}

	public static boolean saveSlotWithTime(boolean crypt, int nofile, byte [] byBuf, long time)
	{
		return writeSaveData(crypt, nofile, byBuf, time);
	}

	/**
	 * 暗号化せずにファイルに保存
	 * @throws IOException 空き容量が足りない
	 */
	public static boolean writeEntryPlain(byte [] byBuf, int idx) throws IOException {
		// Stores entry idx in baseDir/data without encryption, in the container layout openFile
		// reads: 4 zero bytes then the data, or, for .ogg data of at least 1,000,000 bytes, a
		// 4-byte length, the first 1024 bytes and then the rest.
		PackFileEntry stFl;
		boolean fFlag = false;
		byte byEnc[];
		OHActivity.logMessage("OHLib.#writeFileNoEnc", "ord=" + idx);
		FileOutputStream fos = null;
		File fl = null;
		int headlen = 0;
		try {
			stFl = fileEntries[idx];
			OHActivity.logMessage("OHLib#writeFileNoEnc", "fname=" + stFl.fileName + ":len=" + byBuf.length);
			byte[] byFb = byBuf, ba = stFl.key;
			byte[] byS = null;
			if (stFl.shortName.equals(".ogg") && byBuf.length >= 1000000) {
				byte[] bytmp = new byte[1024];
				System.arraycopy(byBuf, 0, bytmp, 0, 1024);
				byEnc = bytmp;
				int len = byEnc.length;
				OHActivity.logMessage("writeFileNoEnc", "bufh.len=" + len + "4");
				byS = new byte[len + 4];
				// Length written little-endian: 1024 becomes 00 04 00 00.
				byS[0] = (byte) (len & 0xff);
				byS[1] = (byte) ((len / 0x100) & 0xff);
				byS[2] = (byte) ((len / 0x10000) & 0xff);
				byS[3] = (byte) ((len / 0x1000000) & 0xff);
				System.arraycopy(byEnc, 0, byS, 4, len);
			}
			// A nonzero pageIndex means the file is stored under a numeric name; that file is
			// deleted and the index reset, so the entry is named by fileName from now on.
			if (stFl.pageIndex != 0) {
				File fls = new File(baseDir + "data/" + stFl.pageIndex);
				if (fls.exists()) {
					fls.delete();
				}
				stFl.pageIndex = 0;
			}
			fl = new File(baseDir + "data/" + stFl.fileName);
			if (fl.exists()) {
				if (fl.delete()) {
					OHActivity.logMessage("writeFileNoEnc", "delete ok");
				} else {
					OHActivity.logMessage("writeFileNoEnc", "delete error");
				}
			}
			// For ogg, png and jpg the write target becomes the name ending in "_"; other names
			// keep the plain path held in fl.
			String fleviewname = toBackupName(stFl.fileName);
			if (fleviewname.endsWith("_")) {
				fl = new File(baseDir + "data/" + fleviewname);
				if (fl.exists()) {
					if (fl.delete()) {
						OHActivity.logMessage("writeFileNoEnc", "delete ok. " + fleviewname);
					} else {
						OHActivity.logMessage("writeFileNoEnc", "delete error. " + fleviewname);
					}
				}
			}
			fos = new FileOutputStream(fl);
			OHActivity.logMessage("writeFileNoEnc", "openStream=" + fos + ":" + fl.getPath() + ":" + byS);
			// Expected bytes on disk, used only to decide on IOException whether space ran out. A
			// 2,000,000-byte ogg gives 1028 + 2,000,000 - 1024 = 2,000,004.
			headlen = byS == null ? byBuf.length + 4 : byS.length + byBuf.length - 1024;
			if (byS == null) {
				byEnc = new byte[4];
				fos.write(byEnc);
				OHActivity.logMessage("writeFileNoEnc", "write:st1:len=" + byFb.length);
				fos.write(byFb);
				OHActivity.logMessage("writeFileNoEnc", "write:st2");
			} else {
				fos.write(byS);
				OHActivity.logMessage("writeFileNoEnc", "write:st3=" + byS.length);
				fos.write(byBuf, 1024, byBuf.length - 1024);
				OHActivity.logMessage("writeFileNoEnc", "write:st4=" + (byBuf.length - 1024));
			}
			fos.close();
			File fl2 = new File(fl.getPath());
			// flags takes the written file length, which openFile later uses as the number of
			// bytes to read.
			stFl.flags = (int) fl2.length();
			logAdvMessage(stFl.fileName, "st4:" + stFl.flags);
			OHActivity.logMessage("OHLib#writeFileNoEnc", "verify:fl=" + fl2 + ":size=" + stFl.flags);
			if (stFl.key[0] == 0) {
				System.arraycopy(ba, 0, stFl.key, 0, 8);
			}
			try {
				// The new file is read back through openFile; images must also decode with
				// BitmapFactory. A failure sets flags to 0 and returns false, while an
				// OutOfMemoryError during the check is only logged and the write still counts.
				GameFileStore fraw = new GameFileStore(stFl.fileName);
				if (stFl.shortName.equals(".jpg") || stFl.shortName.equals(".png")) {
					byte[] b2 = new byte[fraw.remainingSize()];
					fraw.readDecoded(b2);
					fraw.close();
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					Bitmap btmp = BitmapFactory.decodeByteArray(b2, 0, b2.length, opt);
					if (btmp == null) {
						logAdvMessage(stFl.fileName, "st5");
						stFl.flags = 0;
						return fFlag;
					} else {
						btmp.recycle();
					}
				} else {
					fraw.close();
				}
			} catch (Exception ie) {
				stFl.flags = 0;
				logAdvMessage(stFl.fileName, "st6");
				logException(ie);
				return fFlag;
			} catch (OutOfMemoryError e) {
				OHActivity.logMessage("OHLib#writeFileNoEnc", "memoryOverFname=" + stFl.fileName);
			}
			// The modification time is stored so that isEntryValid can later match it within 1000
			// ms.
			stFl.timestamp = fl2.lastModified();
			stFl.flags = (int) fl2.length();
			logAdvMessage(stFl.fileName, "st7:" + stFl.flags);
			if (stFl.key[0] == 0) {
				System.arraycopy(ba, 0, stFl.key, 0, 8);
			}
			fFlag = true;
		} catch (IOException ie) {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ee) {
				logException(ie);
			}
			// 空き容量が足りなければ呼び出し元に通知
			StatFs sfz = new StatFs(baseDir);
			int freeBlocks = sfz.getAvailableBlocks();
			if (headlen > freeBlocks * sfz.getBlockSize()) {
				throw ie;
			}
		} catch (Exception e) {
			logException(e);
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ie) {
				logException(ie);
			}
		} catch (OutOfMemoryError e) {
			OHActivity.logMessage("OHLib#writeFileNoEnc", "fname=" + fileEntries[idx].fileName);
			logException(e);
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ie) {
				logException(ie);
			}
		}
		return fFlag;
	}

	/**
	 * データバッファからファイルに保存
	 * @param fname ファイル名
	 * @return ファイル書き込みの成否
	 */
	public static  boolean writeNamedFile(byte[] byFileList, String fname)
	{
		// Returns true only after a complete write. If encryptAes returns null, the write throws
		// and the result is false.
		boolean fFlag = false;
		logMessage("writeFile", "st0:" + fname + ":" + byFileList);
		File fl = new File(baseDir);
		// Creates baseDir and baseDir/data when they are missing. baseDir must end with a
		// separator, since paths are built by concatenation.
		if (fl.isDirectory() || (!fl.isFile() && fl.mkdir())) {
			File db = new File(baseDir + "data/");
			if (db.isDirectory() || (!db.isFile() && db.mkdir())) {
				FileOutputStream fos = null;
				try {
					// file.lst is encrypted with sStrKeyText into app-private storage and synced
					// to disk. Other names go unencrypted to baseDir with their mtime set to 0.
					if (fname.equals("file.lst")) {
						byte[] byBuf = encryptAes(sStrKeyText, byFileList);
						fos = OHActivity.appContext.openFileOutput(
								"file.lst", Context.MODE_PRIVATE);
						fos.write(byBuf);
					    fos.flush();
					    // flush and sync push file.lst to storage before the method returns.
					    fos.getFD().sync();
						fos.close();
						fFlag = true;
					} else {
						File fl2 = new File(baseDir + fname);
						fos = new FileOutputStream(fl2);
						fos.write(byFileList);
						fos.close();
						// Plain files get modification time 0.
						fl2.setLastModified(0);
						fFlag = true;
					}
				} catch (Exception e1) {
					logMessage("OHLib", "writeFile");
					logException(e1);
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (Exception e2) {
						logException(e2);
					}
				}
			}
		}
		return fFlag;
	}

	/**
	 * Merges the stored ids with id. j counts stored ids not in id, and those are appended after
	 * id: stored {1,2} with id {2,3} writes {2,3,1}. If every stored id appears in id and the
	 * lengths match, nothing is written and the result is true; a failed write shows dialog 4.
	 */
	public static boolean unlockIds(int[] id) {
		int[] unlocked = readUnlockIds();
		int j = unlocked.length;
		for (int i = 0; i < unlocked.length; i++) {
			int idu = unlocked[i];
			logMessage("OHLib", "unlock:unlocked=" + idu);
			for (int k = 0; k < id.length; k++) {
				if (idu == id[k]) {
					--j;
					unlocked[i] = -1;
					break;
				}
			}
		}
		boolean success = false;
		if (j > 0) {
			int[] wtmp4 = new int[id.length + j];
			System.arraycopy(id, 0, wtmp4, 0, id.length);
			j = id.length;
			for (int i = 0; i < unlocked.length; i++) {
				if (unlocked[i] != -1) {
					wtmp4[j++] = unlocked[i];
				}
			}
			id = wtmp4;
		} else {
			if (id.length == unlocked.length) {
				success = true;
			}
		}
		if (!success) {
			success = writeSystemData(id, readSystemPayload());
			if (!success) {
				OHActivity.reshowDialog(4);
			}
		}
		return success;
	}

	/**
	 * Layout: one count byte, count little-endian 16-bit ids, then the payload. Counts over 255
	 * keep only the low byte and ids keep their low 16 bits, so {3, 70000} is stored as 2, 3,
	 * 4464.
	 */
	public static boolean writeSystemData(int[] ids, byte[] byExt) {
		boolean success = false;
		ids = ids == null ? new int[0] : ids;
		byExt = byExt == null ? new byte[0] : byExt;
		byte[] byAll = new byte[ids.length * 2 + 1 + byExt.length];
		ByteBuffer bb = ByteBuffer.wrap(byAll);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put((byte)(ids.length & 0xff));
		for (int i = 0; i < ids.length; i++) {
			logMessage("OHLib", "writeSystem:unlocked=" + (short)(ids[i] & 0xffff));
			bb.putShort((short)(ids[i] & 0xffff));
		}
		System.arraycopy(byExt, 0, byAll, ids.length * 2 + 1, byExt.length);

		/*
		 * ロック状態をキャッシュに
		 */
		sSystem = byAll;
		try {
			byte[] byOut = encryptAes(sStrKeyText, byAll);
			FileOutputStream fos = OHActivity.appContext.openFileOutput(
					"system.dat", Context.MODE_PRIVATE);
			fos.write(byOut);
			fos.close();
			success = true;
		} catch (Exception e) {
			logException(e);
		}
		return success;
	}

	public static byte [] loadSaveBytes(boolean crypt, int nofile) {
		return readSaveSlot(crypt, nofile);
	}

	/**
	 * AES暗号化。先頭16バイトにIVを付ける
	 */
	private static byte [] encryptAes(byte[] keyR, byte[] byOrg)
	{
		// Keys under 16 bytes use their first 8 bytes mirrored, so "ABCDEFGH" becomes
		// "ABCDEFGHHGFEDCBA"; fewer than 8 bytes make it return null. 16 to 31 bytes give AES-128
		// from the first 16, and 32 or more give AES-256. Input of 1000 bytes pads to 1008, and
		// the IV in front makes 1024.
		try {
			byte [] keyr;
			if (keyR.length < 16) {
				keyr = new byte[16];
				for (int i = 0; i < 8; i++) {
					keyr[15 - i] = keyr[i] = keyR[i];
				}
			} else if (keyR.length < 32) {
				keyr = new byte[16];
				System.arraycopy(keyR, 0, keyr, 0, 16);
			} else {
				keyr = new byte[32];
				System.arraycopy(keyR, 0, keyr, 0, 32);
			}
			SecretKeySpec key = new SecretKeySpec(keyr, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] byIv = cipher.getIV();
			byte[] b = cipher.doFinal(byOrg);
			byte[] out = new byte[b.length + 16];
			System.arraycopy(byIv, 0, out, 0, 16);
			System.arraycopy(b, 0, out, 16, b.length);
			return out;
		} catch (Exception e) {
			logMessage("OHLib" , "encrypt");
			logException(e);
		}
		return null;
	}

	public static int isUnlocked(int id) {
		return checkUnlock(id);
	}

	public static void flushLog() {
		Logger.flush();
	}

	/**
	 * Posts notification id 1, replacing any earlier one with that id; tapping it opens main.
	 */
	public static void showSdCardError(Context cntx) {
		NotificationManager mNotiMgr;
        String erno = "SDカードエラー";
        String erStr = "SDカードエラー：アプリを起動し確認";
		mNotiMgr = (NotificationManager) cntx.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.icon_s;
		CharSequence tickerText = erno;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		Intent notificationIntent = new Intent(cntx, main.class);
		PendingIntent contentIntent = PendingIntent.getActivity(cntx, 0, notificationIntent, 0);
		CharSequence contentTitle = OHActivity.appName;
		CharSequence contentText = erStr;
		notification.setLatestEventInfo(cntx.getApplicationContext(), contentTitle,
		        contentText, contentIntent);
		mNotiMgr.notify(1, notification);
	}

	/**
	 * Writes class, method and text, separated by tabs, taking frame 3 as the caller as in
	 * logWithCaller.
	 */
	public static void logTrace(String strText) {
	    StackTraceElement stkEl;
	    String instName;
	    stkEl = Thread.currentThread().getStackTrace()[3];
	    instName = stkEl.getClassName();
	    int p = instName.lastIndexOf(".");
	    if (p >= 0) {
	    	instName = instName.substring(p + 1);
	    }
	    Logger.writeLine(instName + "\t" + stkEl.getMethodName() + "\t" + strText);
	}

	/**
	 * Traces only adv001.CSR; calls for any other name write nothing.
	 */
	public static void logAdvMessage(String ste, String strText) {
	    StackTraceElement stkEl;
	    String instName;
	    if (ste.equals("adv001.CSR")) {
		    stkEl = Thread.currentThread().getStackTrace()[3];
		    instName = stkEl.getClassName();
		    int p = instName.lastIndexOf(".");
		    if (p >= 0) {
		    	instName = instName.substring(p + 1);
		    }
		    Logger.writeLine(instName + "\t" + stkEl.getMethodName() + "\t" + strText);
	    }
	}

	public static void logException(Throwable err) {
		err.printStackTrace();
		Logger.writeError(err);
	}

	/**
	 * BGMを一時ファイルに展開して再生する。nullなら停止して一時ファイルを消す
	 */
	public static boolean playBgmFile(String sound, boolean loop) {
		// null stops and releases the player and deletes bgm0.ogg up to the current index.
		// Otherwise the sound is decrypted into bgmN.ogg, the player is given its descriptor and
		// prepared asynchronously, with volSound for looping playback and 0.36f otherwise.
		// sFileIndex is not advanced here, so the same temp name is rewritten.
		boolean success = false;
		if (sound == null) {
			if (sSound != null) {
				sSound.setVolume(0, 0);
				sSound.stop();
				sSound.release();
				sSound = null;
			}
			int errorfileno = -1;
			for (int i = 0; i <= sFileIndex; i++) {
				File fl = OHActivity.appContext.getFileStreamPath("bgm" + i + ".ogg");
				if (fl.exists()) {
					boolean fSuess = fl.delete();
					if (!fSuess) {
						errorfileno = i;
					}
				}
			}
			sFileIndex = errorfileno + 1;
			return true;
		} else {
		    if (sound.equals(lastBgm) && sSound != null) {
		    	success = true;
		    }  else {
		    	if (sSound != null) {
		    		sSound.stop();
		    	}
		    	if (sSound == null) {
		    		sSound = new MediaPlayer();
		    	}
		    	sSound.reset();
		    	try {
					GameFileStore fraw = new GameFileStore(sound);
					int len = fraw.remainingSize();
					File fl = OHActivity.appContext.getFileStreamPath("bgm" + sFileIndex + ".ogg");
					FileOutputStream fos = OHActivity.getCurrentActivity().openFileOutput("bgm" + sFileIndex + ".ogg", Context.MODE_PRIVATE);
					byte [] byBuf = new byte [1024 * 64];
					int pos = 0, rlen;
					// Copies until remainingSize bytes are written; each readDecoded call returns
					// the length of its chunk.
					while (pos < len) {
						rlen = fraw.readDecoded(byBuf);
						fos.write(byBuf, 0, rlen);
						pos += rlen;
					}
					fraw.close();
					fos.close();
					System.gc();
					FileInputStream fis = new FileInputStream(fl);
					try {
						sSound.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
			    	sSound.setLooping(loop);
			        sSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
			        sSound.setOnPreparedListener(new VolumeOnPrepared(sSound, loop ? volSound : 0.36f));
		        	sSound.prepareAsync();
		        	success = true;
		        } catch (Exception e) {
		        	logException(e);
		        }
		    }
		}
		return success;
	}

	/**
	 * 保存データを削除
	 */
	public static boolean deleteSave(boolean crypt, int idx) {
		// idx 7 gives isw007.SAV.
		String fileName = String.format("isw%03d.SAV", idx);
		boolean success;
		// crypt true means baseDir and false app-private storage, as in writeSaveData.
		if (crypt) {
			File fl = new File(baseDir + fileName);
			success = fl.delete();
		} else {
			success = OHActivity.appContext.deleteFile(fileName);
		}
		return success;
	}

	/**
	 * チェックサムを付けて暗号化し保存する
	 * @param crypt データ格納先に保存するか
	 * @param idx セーブ番号
	 * @param time 0でなければ更新時刻に設定
	 * @return ファイル書き込みチェック
	 */
	private static boolean writeSaveData(boolean crypt, int idx, byte [] byBuf, long time)
	{
		// Needs at least 897 bytes, otherwise returns false without writing. The checksum adds
		// bytes 0 to 539 as signed values weighted 1 to 7 by i % 7 + 1, keeps 16 bits and stores
		// them little-endian at 540 and 541, changing byBuf in place. Bytes 2 and -1 at 0 and 1
		// add 2 - 2 = 0.
		boolean success = false;
		String fileName = String.format("isw%03d.SAV", idx);
		if (byBuf.length >= 897) {
			int checksum = 0;
			for (int i = 0; i < 0x21c; i++) {
				checksum += byBuf[i] * (i % 7 + 1);
			}
			checksum &= 0xffff;
			byBuf[0x21c] = (byte) (checksum & 0xff);
			byBuf[0x21d] = (byte) ((checksum / 0x100) & 0xff);
			try {
				byte[] byOut = encryptAes(sStrKeyText, byBuf);
				FileOutputStream fos;
				File fl;
				// crypt selects the location, not the encryption. true writes to baseDir and false
				// to app-private storage; both are encrypted with sStrKeyText.
				if (crypt) {
					fl = new File(baseDir + fileName);
					fos = new FileOutputStream(fl);
				} else {
					fl = OHActivity.appContext.getFileStreamPath(fileName);
					fos = OHActivity.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
				}
				fos.write(byOut);
				fos.close();
				// A nonzero time replaces the modification time.
				if (time != 0) {
					fl.setLastModified(time);
				}
				return true;
			} catch (Exception e) {
				logMessage("saveData:" + fileName, e.toString());
				return success;
			}
		}
		return success;
	}

	/**
	 * ファイルキーで暗号化して保存
	 * @throws IOException 空き容量が足りない
	 */
	public static boolean writeEntryEncrypted(byte [] byBuf, int idx) throws IOException {
		// Same container and verification as writeEntryPlain, but the data is encrypted with the
		// entry's key, which is generated when its first byte is 0.
		PackFileEntry stFl;
		boolean fFlag = false;
		OHActivity.logMessage("OHLib.#writeFile", "ord=" + idx);
		FileOutputStream fos = null;
		File fl = null;
		int headlen = 0;
		try {
			stFl = fileEntries[idx];
			OHActivity.logMessage("OHLib#writeFile", "fname=" + stFl.fileName + ":len=" + byBuf.length);
			logWithCaller("stFl=" + stFl);
			logWithCaller("stFl.sauth=" + stFl.key);
			// ファイルキーの生成
			byte[] ba;
			// Each of the 8 key bytes is a digit or a letter: values 0 to 9 add 48, 10 to 35 add
			// 55 for 'A' to 'Z', and 36 to 61 add 61 for 'a' to 'z'; 12 gives 67, 'C'.
			if (stFl.key[0] == 0) {
				ba = new byte[8];
				SecureRandom rnd = new SecureRandom();
				for (int i = 0; i < 8; i++) {
					int j = rnd.nextInt(62);
					if (j < 10) {
						j += 48;
					} else if (j < 36) {
						j += 55;
					} else {
						j += 61;
					}
					ba[i] = (byte) j;
				}
			} else {
				ba = stFl.key;
			}
			byte[] byS = null;
			// For a large ogg only the first 1024 bytes are encrypted: 1024 pads to 1040, plus the
			// 16-byte IV gives a header length of 1056, and the rest is written unencrypted.
			if (stFl.shortName.equals(".ogg") && byBuf.length >= 1000000) {
				// 大きいoggは先頭1024バイトだけ暗号化する
				byte[] bytmp = new byte[1024];
				System.arraycopy(byBuf, 0, bytmp, 0, 1024);
				byte[] byEnc = encryptAes(ba, bytmp);
				int len = byEnc.length;
				OHActivity.logMessage("writeFile", "bufh.len=" + len + "4");
				byS = new byte[len + 4];
				byS[0] = (byte) (len & 0xff);
				byS[1] = (byte) ((len / 0x100) & 0xff);
				byS[2] = (byte) ((len / 0x10000) & 0xff);
				byS[3] = (byte) ((len / 0x1000000) & 0xff);
				System.arraycopy(byEnc, 0, byS, 4, len);
			} else if (!stFl.fileName.startsWith("stmup")) {
				byBuf = encryptAes(ba, byBuf);
			}
			if (stFl.pageIndex != 0) {
				File fls = new File(baseDir + "data/" + stFl.pageIndex);
				if (fls.exists()) {
					fls.delete();
				}
				stFl.pageIndex = 0;
			}
			fl = new File(baseDir + "data/" + stFl.fileName);
			if (fl.exists()) {
				if (fl.delete()) {
					OHActivity.logMessage("writeFile", "delete ok");
				} else {
					OHActivity.logMessage("writeFile", "delete error");
				}
			}
			String fleviewname = toBackupName(stFl.fileName);
			if (fleviewname.endsWith("_")) {
				fl = new File(baseDir + "data/" + fleviewname);
				if (fl.exists()) {
					if (fl.delete()) {
						OHActivity.logMessage("writeFile", "delete ok. " + fleviewname);
					} else {
						OHActivity.logMessage("writeFile", "delete error. " + fleviewname);
					}
				}
			}
			fos = new FileOutputStream(fl);
			OHActivity.logMessage("writeFile", "openStream=" + fos + ":" + fl.getPath() + ":" + byS);
			headlen = byS == null ? byBuf.length + 4 : byS.length + byBuf.length - 1024;
			if (byS == null) {
				fos.write(new byte[4]);
				OHActivity.logMessage("writeFile", "write:st1:len=" + byBuf.length);
				fos.write(byBuf);
				OHActivity.logMessage("writeFile", "write:st2");
			} else {
				fos.write(byS);
				OHActivity.logMessage("writeFile", "write:st3=" + byS.length);
				fos.write(byBuf, 1024, byBuf.length - 1024);
				OHActivity.logMessage("writeFile", "write:st4=" + (byBuf.length - 1024));
			}
			fos.close();
			File fl2 = new File(fl.getPath());
			stFl.flags = (int) fl2.length();
			logAdvMessage(stFl.fileName, "st9:" + stFl.flags);
			OHActivity.logMessage("OHLib#writeFile", "verify:fl=" + fl2 + ":size=" + stFl.flags);
			// The new key is stored in the entry before the read-back so that openFile decrypts
			// with it.
			if (stFl.key[0] == 0) {
				System.arraycopy(ba, 0, stFl.key, 0, 8);
			}
			try {
				GameFileStore fraw = new GameFileStore(stFl.fileName);
				if (stFl.shortName.equals(".jpg") || stFl.shortName.equals(".png")) {
					byte[] b2 = new byte[fraw.remainingSize()];
					fraw.readDecoded(b2);
					fraw.close();
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					Bitmap btmp = BitmapFactory.decodeByteArray(b2, 0, b2.length, opt);
					if (btmp == null) {
						stFl.flags = 0;
						logAdvMessage(stFl.fileName, "st10");
						return fFlag;
					} else {
						btmp.recycle();
					}
				} else {
					fraw.close();
				}
			} catch (Exception ie) {
				stFl.flags = 0;
				logAdvMessage(stFl.fileName, "st11");
				logException(ie);
				return fFlag;
			} catch (OutOfMemoryError e) {
				OHActivity.logMessage("OHLib#writeFile", "memoryOverFname=" + stFl.fileName);
			}
			stFl.timestamp = fl2.lastModified();
			stFl.flags = (int) fl2.length();
			logAdvMessage(stFl.fileName, "st12:" + stFl.flags);
			if (stFl.key[0] == 0) {
				System.arraycopy(ba, 0, stFl.key, 0, 8);
			}
			fFlag = true;
		} catch (IOException ie) {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ee) {
				logException(ie);
			}
			// 空き容量が足りなければ呼び出し元に通知
			StatFs sfz = new StatFs(baseDir);
			int freeBlocks = sfz.getAvailableBlocks();
			if (headlen > freeBlocks * sfz.getBlockSize()) {
				throw ie;
			}
		} catch (Exception e) {
			logException(e);
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ie) {
				logException(ie);
			}
		} catch (OutOfMemoryError e) {
			OHActivity.logMessage("OHLib#writeFile", "fname=" + fileEntries[idx].fileName);
			logException(e);
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ie) {
				logException(ie);
			}
		}
		return fFlag;
	}

	/**
	 * 暗号復号化。メモリー不足の時は8回まで再試行する
	 * @param byKeyText キー
	 * @param byOrg 先頭16バイトがIVのバッファ
	 * @return 復号化されたバッファ
	 * @throws BadPaddingException キーが合わない
	 */
	private static byte [] decryptAes(byte[] byKeyText, byte[] byOrg) throws BadPaddingException
	{
		// Derives the key as encryptAes does and takes the IV from the first 16 bytes.
		// BadPaddingException is rethrown; other exceptions are logged and give null. An
		// OutOfMemoryError shows the memory dialog and retries, up to 8 attempts, after which null
		// is returned.
		byte[] b = null;
		for (int i = 0; i < 8; i++) {
			try {
				byte [] keyr;
				if (byKeyText.length < 16) {
					keyr = new byte[16];
					for (int j = 0; j < 8; j++) {
						keyr[15 - j] = keyr[j] = byKeyText[j];
					}
				} else if (byKeyText.length < 32) {
					keyr = new byte[16];
					System.arraycopy(byKeyText, 0, keyr, 0, 16);
				} else {
					keyr = new byte[32];
					System.arraycopy(byKeyText, 0, keyr, 0, 32);
				}
				SecretKeySpec key = new SecretKeySpec(keyr, "AES");
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte [] byIv = new byte[16];
				System.arraycopy(byOrg, 0, byIv, 0, 16);
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(byIv));
				b = cipher.doFinal(byOrg, 16, byOrg.length - 16);
			} catch (BadPaddingException e) {
				throw e;
			} catch (Exception e) {
				logException(e);
			} catch (OutOfMemoryError e) {
				OHActivity.getCurrentActivity().pendingMessage = "メモリーが不足しています。\n" +
						"設定：アプリケーションの管理よりアプリを終了し、再起動してみて下さい。";
				OHActivity.reshowDialog(90000);
				logException(e);
				continue;
			}
			// Reached after a success or a logged exception, ending the retry loop.
			break;
		}
		return b;
	}

	/**
	 * TIPSフック用
	 * @return 1:ファイルあり 0:解除済み -1:未解除
	 */
	public static int checkUnlock(int id) {
		// For 10200, 10300, 10400 and 10500, a stored 10900 also counts; 10300 maps to index 3 and
		// file adv503.CSR, giving 1 if it opens and 0 if not. Other stored ids give 0, or 1 for an
		// id from 40000 to 49999 whose album file opens. An id not stored gives -1.
		int [] unlocked = readUnlockIds();
		switch (id) {
		case 10200:
		case 10300:
		case 10400:
		case 10500: {
			int indcx = (id - 10000) / 100;
			for (int i = 0; i < unlocked.length; i++) {
				int idu = unlocked[i];
				if (idu == id || idu == 10900) {
					try {
						new GameFileStore("adv5" + String.format("%02d", indcx) + ".CSR").close();
						return 1;
					} catch (Exception ee) {
						return 0;
					}
				}
			}
			break;
		}
		default:
			for (int i = 0; i < unlocked.length; i++) {
				int idu = unlocked[i];
				if (idu == id) {
					if (id >= 40000 && id <= 49999) {
						//アルバムチェック
						for (int j = 0; j < group.length; j++) {
							for (int k = 0; k < group[j].length; k++) {
								ItemEntry niw = group[j][k];
								if (niw.id == id) {
									try {
										new GameFileStore(niw.file).close();
										return 1;
									} catch (Exception ee) {
										// 開けなければ次のグループを探す
									}
									// Leaves the group after its first matching entry, so the
									// search goes on with the next group.
									break;
								}
							}
						}
					}
					return 0;
				}
			}
			break;
		}
		return -1;
	}

	public static void clearLogs() {
		Logger.clear();
	}

	/**
	 * 暗号化済みファイルを復号化しバッファに
	 * @param fileName ファイル名
	 * @return 読み込めなければnull
	 */
	public static byte [] readFile(String fileName)
	{
		// system.dat is served as a copy of sSystem when cached. Other names are opened and
		// decrypted whole, and the instance's byFbuf is returned, so a file with a separately
		// encrypted header yields only that decrypted header.
		byte [] byFb = null;
		if (fileName.equals("system.dat") && sSystem != null) {
			byFb = sSystem.clone();
		} else {
			try {
				GameFileStore fraw = new GameFileStore(fileName);
				byte [] byData = fraw.byFbuf;
				fraw.close();
				// Only png and jpg names not starting with stmup are test-decoded.
				if (!fileName.startsWith("stmup") && (fileName.endsWith(".png") || fileName.endsWith(".jpg"))) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPurgeable = true;
					Bitmap btmp = BitmapFactory.decodeByteArray(byData, 0, byData.length, opt);
					// While ItemAdapter.listMode is nonzero, an image that does not decode is
					// recorded in readerror and failedFiles, and null is returned.
					if (btmp == null && ItemAdapter.listMode != 0) {
						writeReadError(fileName);
						OHActivity act = OHActivity.getCurrentActivity();
						if (act != null) {
							act.failedFiles.add(fileName);
							OHActivity.reshowDialog(101);
						}
						return byFb;
					}
					btmp.recycle();
				}
				return byData;
			} catch (Exception e) {
				logException(e);
				// Failures on system.dat, file.lst, save files, .SCT files and names starting with
				// vc are only logged; other names are recorded in readerror, and the message
				// dialog appears only while listMode is nonzero.
				if (!fileName.equals("system.dat")
						&& !fileName.equals("file.lst")
						&& !fileName.endsWith(".SAV")
						&& !fileName.endsWith(".SCT")
						&& !fileName.startsWith("vc")
						&& OHActivity.getCurrentActivity() != null) {
					writeReadError(fileName);
					OHActivity act = OHActivity.getCurrentActivity();
					if (act != null && ItemAdapter.listMode != 0) {
						act.pendingMessage = "ファイル" + fileName + "が読み込めません。\n" +
								"設定画面より「ファイル管理⇒更新チェック」を行なって下さい。\n" +
								"このエラーが頻発する場合は、「ファイル管理⇒データ格納先の変更・確認」により全ファイルの読み出し確認を行なってみて下さい。";
						act.showDialog(90000);
					}
				}
			} catch (OutOfMemoryError e) {
				logException(e);
			}
			// The cache is filled only by writeSystemData; a failed read of system.dat drops it.
			if (fileName.equals("system.dat")) {
				sSystem = null;
			}
		}
		return byFb;
	}

	/**
	 * セーブデータを読み込みチェックサムを確認する
	 * @return チェックサムが合わなければnull
	 */
	private static byte[] readSaveSlot(boolean crypt, int idx) {
		// crypt true reads from baseDir, false passes a "." prefix that openFile maps to
		// app-private storage. The file's modification time goes to sSaveDataStamp, and null is
		// returned when the checksum from writeSaveData does not match.
		byte [] byBuf;
		String fileName = String.format("isw%03d.SAV", idx);
		if (crypt) {
			byBuf = GameFileStore.readFile(fileName);
			sSaveDataStamp = new File(baseDir + fileName).lastModified();
		} else {
			byBuf = GameFileStore.readFile("." + fileName);
			sSaveDataStamp = OHActivity.appContext.getFileStreamPath(fileName).lastModified();
		}
		int checksum = 0;
		for (int i = 0; i < 0x21c; i++) {
			checksum += byBuf[i] * (i % 7 + 1);
		}
		return ((checksum & 0xffff) != (byBuf[0x21c] & 0xff | (byBuf[0x21d] & 0xff) * 256)) ? null : byBuf;
	}

	/**
	 * TIPSデータ取得。保存済みの文字列があればそれを使い、なければ引数の文字列を保存する
	 */
	public static String[] loadItemText(String text, boolean alwaysLoad) {
		// Text is kept under the preference key itemtext as Base64 of AES output. A stored value
		// is used unless alwaysLoad is set, falling back to text if decryption fails; otherwise a
		// nonempty text is encrypted and stored. The result is split on newlines.
		SharedPreferences prefs = 
		    PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext);
		byte [] key = sStrKeyText;
		String original = prefs.getString("itemtext", null);
		if (original != null && original.length() > 0 && !alwaysLoad) {
			try {
				byte [] encList = Base64.decode(original, Base64.DEFAULT);
				text = new String(decryptAes(key, encList), "UTF-8");
			} catch (UnsupportedEncodingException | BadPaddingException e) {
				// 復号できなければ引数の文字列を使う
			} 
		} else if (text != null && text.length() > 0) {
			try {
				String encoded = Base64.encodeToString(encryptAes(key, text.getBytes("UTF-8")), Base64.DEFAULT);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("itemtext", encoded);
				editor.commit();
			} catch (UnsupportedEncodingException e) {
			}
		}
		return text.split("\n");
	}

	/**
	 * 読み込めなかったファイル名を追記する
	 */
	public static void writeReadError(String fname) {
		// Appends "name," to readerror in app-private storage, the same record openFile writes on
		// BadPaddingException.
		FileOutputStream fos = null;
		try {
			fos = OHActivity.appContext.openFileOutput("readerror", Context.MODE_APPEND);
			byte byText[] = (fname + ",").getBytes();
			fos.write(byText);
			fos.close();
		} catch (Exception ee) {
			logException(ee);
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * ファイルの読み込み
	 * @param fname ファイル名
	 * @param raw externalRoot 配下から読み込むか
	 * @throws Exception　読み込みエラー
	 */
	private void openFile(String fname, boolean raw) throws Exception {
		// A listed file begins with a 4-byte little-endian header length. If it is nonzero, that
		// many bytes are decrypted into byFbuf and the stream stays open at headLen + 4 for
		// readDecoded. If it is zero, the remaining flags - 4 bytes are decrypted as one block.
		try {
			int len;
			byte [] key;
			// system.dat and file.lst come from app-private storage with sStrKeyText. .SAV and
			// .SCT names come from baseDir, or from app-private storage when they start with ".".
			// Every other name must be listed in fileEntries and uses that entry's key.
			if (!"system.dat".equals(fname) && !"file.lst".equals(fname)) {
				if (!fname.endsWith(".SAV") && !fname.endsWith(".SCT")) {
					// pendingCount is set to 3 during the lookup and masked with 0x02 on every
					// exit, clearing bit 0.
					DownloadService.pendingCount = 3;
					OHActivity.logMessage("OHLib.Open", "stFileList=" + fileEntries);
					int iEnd = fileEntries.length;
					OHActivity.logMessage("OHLib.Open", "fname=" + fname);
					// ソート済みのファイルリストを二分探索する
					int idx = 0;
					int iStart = 0;
					// The search needs fileEntries sorted by String.compareTo on fileName. It gives
					// up with FileNotFoundException once the midpoint stops moving.
					while (true) {
						// With names a, b, c, d: "c" is found at the midpoint (0 + 4) / 2 = 2. For
						// "e", index 3 holds "d" < "e", so the next midpoint (3 + 4) / 2 is 3
						// again and the search stops.
						int r = fileEntries[idx].fileName.compareTo(fname);
						if (r == 0) {
							break;
						}
						if (r < 0) {
							iStart = idx;
						} else {
							iEnd = idx;
						}
						int next = (iStart + iEnd) / 2;
						if (next == idx) {
							DownloadService.pendingCount &= 0x02;
							throw new FileNotFoundException("ファイル " + fname + " が見つかりません。");
						}
						idx = next;
					}
					OHActivity.logMessage("OHLib", "Open:idx=" + idx + ":" + fileEntries[idx].fileName);
					String backupName = toBackupName(fileEntries[idx].fileName);
					// raw reads the copy under externalRoot. Otherwise a nonzero pageIndex names
					// the file by number, and the "_" name is tried before the plain name.
					if (raw) {
						fisByte = new FileInputStream(new File(externalRoot + "/jp.co.alnovio.isw/data/" + backupName));
					} else if (fileEntries[idx].pageIndex == 0) {
						File fl = new File(baseDir + "data/" + backupName);
						if (fl.exists()) {
							OHActivity.logMessage("OHLib", "file=" + fl.getPath());
							fisByte = new FileInputStream(fl);
						} else {
							OHActivity.logMessage("OHLib", "file=" + baseDir + "data/" + fileEntries[idx].fileName);
							fisByte = new FileInputStream(new File(baseDir + "data/" + fileEntries[idx].fileName));
						}
					} else {
						fisByte = new FileInputStream(new File(baseDir + "data/" + fileEntries[idx].pageIndex));
					}
					key = fileEntries[idx].key;
					// flags holds the stored file length that the write methods recorded.
					len = fileEntries[idx].flags;
					logAdvMessage(fileEntries[idx].fileName, "st1:" + fileEntries[idx].flags);
					sIndex = idx;
					DownloadService.pendingCount &= 0x02;
					OHActivity.logMessage("OHLib", "idx=" + idx + ":len=" + len);
					// 先頭4バイトは暗号化したヘッダーの長さ。0なら全体が暗号化されている
					byte[] byHead = new byte[4];
					fisByte.read(byHead);
					// Header length is little-endian: bytes 20 04 00 00 give 0x420 = 1056.
					int headLen = (0xff & byHead[0]) + (0xff & byHead[1]) * 0x100 + (0xff & byHead[2]) * 0x10000;
					headLen = (0xff & byHead[3]) * 0x1000000 + headLen;
					if (headLen != 0) {
						if (headLen > len) {
							throw new Exception();
						}
						byte[] byBuf = new byte[headLen];
						fisByte.read(byBuf);
						byFbuf = decryptAes(key, byBuf);
						// The unencrypted remainder starts right after the 4-byte field and the
						// encrypted header.
						iDummyData = headLen + 4;
						iFpos = 0;
						return;
					}
					// The body length excludes the 4 header bytes.
					len -= 4;
				} else {
					// A leading "." is stripped and the rest opened in app-private storage.
					if (fname.substring(0, 1).equals(".")) {
						fisByte = OHActivity.appContext.openFileInput(fname.substring(1));
					} else {
						fisByte = new FileInputStream(new File(baseDir + fname));
					}
					key = sStrKeyText;
					// available() is taken as the file size for these names.
					len = fisByte.available();
				}
			} else {
				fisByte = OHActivity.appContext.openFileInput(fname);
				key = sStrKeyText;
				len = fisByte.available();
			}
			OHActivity.logMessage("OHLib", "len=" + len);
			byte [] byBuf = new byte [len];
			int pos = 0;
			int rlen;
			// Reads until len bytes or end of file.
			while (pos < len) {
				rlen = fisByte.read(byBuf, pos, len - pos);
				if (rlen < 0) {
					break;
				}
				pos += rlen;
			}
			fisByte.close();
			fisByte = null;
			// stmup names are kept as read, without decryption.
			if (fname.startsWith("stmup")) {
				byFbuf = byBuf;
			} else {
				byFbuf = decryptAes(key, byBuf);
			}
			iFpos = 0;
		} catch (BadPaddingException e) {
			logException(e);
			if (fisByte != null) fisByte.close();
			try {
				FileOutputStream fos = OHActivity.appContext.openFileOutput("readerror", Context.MODE_APPEND);
				byte byText[] = (fname + ",").getBytes();
				fos.write(byText);
				fos.close();
			} catch (Exception ee) {
				logException(ee);
			}
			throw e;
		} catch (Exception e) {
			DownloadService.pendingCount &= 0x02;
			if (fisByte != null) fisByte.close();
			throw e;
		} catch (OutOfMemoryError e) {
			DownloadService.pendingCount &= 0x02;
			throw e;
		}
	}

	public static boolean ensureUnlockBit(int bit) {
		// bit is a 1-based index into the system.dat payload bytes. The low bit of byte bit - 1 is
		// set, and the payload is extended with zeros when shorter: bit 3 with a 1-byte payload
		// builds 3 bytes and sets byte 2. An already set bit returns true at once, and bit 0
		// rewrites system.dat with an empty payload.
		boolean success;
		if (bit == 0) {
			success = writeSystemData(readUnlockIds(), null);
		} else {
			byte[] wb = readSystemPayload();
			byte[] b;
			if (wb.length >= bit) {
				if ((wb[bit - 1] & 0x01) != 0) {
					return true;
				}
				b = wb;
			} else {
				b = new byte[bit];
				System.arraycopy(wb, 0, b, 0, wb.length);
				Arrays.fill(b, wb.length, bit, (byte) 0);
			}
			b[bit - 1] |= 0x01;
			success = writeSystemData(readUnlockIds(), b);
		}
		return success;
	}

	public static boolean isBitSet(int bit) {
		// True only when the payload has at least bit bytes and the low bit of byte bit - 1 is
		// set.
		byte[] wb = readSystemPayload();
		boolean set = (wb.length >= bit) && ((wb[bit - 1] & 0x01) != 0);
		return set;
	}

	public static boolean playBgmLoop(String sound) {
		playBgm(sound, true);
		return true;
	}

	/**
	 * Passes null to playBgm, so the current BGM fades out with nothing queued after it.
	 */
	public static boolean stopBgm() {
		playBgm(null, false);
		return true;
	}

	/**
	 * ファイルの大きさと更新時刻がファイルリストと合っているか
	 */
	public static boolean isEntryValid(int idx) {
		// Checks the file openFile would read first, under its numeric name or its "_" name; it
		// must have exactly flags bytes and a modification time within 1000 ms of timestamp, so
		// 5000 accepts 4000 to 6000.
		PackFileEntry stFl = fileEntries[idx];
		File fl;
		if (stFl.pageIndex != 0) {
			fl = new File(baseDir + "data/" + stFl.pageIndex);
		} else {
			fl = new File(baseDir + "data/" + toBackupName(stFl.fileName));
		}
		logAdvMessage(stFl.fileName, "st2:" + stFl.flags);
		// Adds a trace line only when adv001.CSR fails the check.
		if (stFl.fileName.equals("adv001.CSR") && !(fl.length() == stFl.flags
				&& fl.lastModified() >= stFl.timestamp - 1000L && fl.lastModified() <= stFl.timestamp + 1000L)) {
			logTrace("chkFile:adv001.CSR:fl.len=" + fl.length() + ":ssize=" + stFl.flags + ":lastmod=" + fl.lastModified()
					+ ":stime=" + stFl.timestamp);
		}
		return fl.length() == stFl.flags && fl.lastModified() >= stFl.timestamp - 1000L && fl.lastModified() <= stFl.timestamp + 1000L;
	}

	public static boolean playVoice(String sound) {
		// Uses the same temp file scheme with vcN.ogg. Asking for the last voice while its player
		// exists restarts it from 0. A new voice stops the player, stops effects too when both the
		// BGM and effect players exist, and prepares asynchronously at volume 1.0 with
		// soundCompletion attached.
		boolean success = false;
		OHActivity.logMessage("playVoice", "" + sound);
		if (sound == null) {
			if (sVoice != null) {
				sVoice.stop();
				sVoice.release();
				sVoice = null;
			}
			int errorfileno = -1;
			for (int i = 0; i <= sVoiceFileIndex; i++) {
				File fl = OHActivity.appContext.getFileStreamPath("vc" + i + ".ogg");
				if (fl.exists()) {
					boolean fSuess = fl.delete();
					if (!fSuess) {
						errorfileno = i;
					}
				}
			}
			sVoiceFileIndex = errorfileno + 1;
			return true;
		} else {
		    if (sound.equals(lastVoice) && sVoice != null) {
		    	sVoice.pause();
		    	sVoice.seekTo(0);
		    	sVoice.start();
		    	success = true;
		    }  else {
		    	if (sVoice != null) {
		    		sVoice.stop();
		    	}
				if (sSound != null && sSe != null) {
					playSe(null);
				}
		    	if (sVoice == null) {
		    		sVoice = new MediaPlayer();
		    	}
		    	sVoice.reset();
		    	try {
					GameFileStore fraw = new GameFileStore(sound);
					int len = fraw.remainingSize();
					File fl = OHActivity.appContext.getFileStreamPath("vc" + sVoiceFileIndex + ".ogg");
					FileOutputStream fos = OHActivity.getCurrentActivity().openFileOutput("vc" + sVoiceFileIndex + ".ogg", Context.MODE_PRIVATE);
					byte [] byBuf = new byte [1024 * 64];
					int pos = 0, rlen;
					while (pos < len) {
						rlen = fraw.readDecoded(byBuf);
						fos.write(byBuf, 0, rlen);
						pos += rlen;
					}
					fraw.close();
					fos.close();
					System.gc();
					sVoice.reset();
					FileInputStream fis = new FileInputStream(fl);
					try {
						sVoice.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
					sVoice.setLooping(false);
					sVoice.setAudioStreamType(AudioManager.STREAM_MUSIC);
					sVoice.setOnCompletionListener(soundCompletion);
			        sVoice.setOnPreparedListener(new VolumeOnPrepared(sVoice, 1.0f));
					sVoice.prepareAsync();
		        	success = true;
		        } catch (Exception e) {
		        	logException(e);
		        }
		    }
		}
		return success;
	}

	/**
	 * フェードアウトの残り時間
	 */
	public static long fadeValue() {
		// Remaining fade time in milliseconds as steps left times GAP: nowVolume 17.5 with volGap
		// 3.5 and GAP 100 gives 500. It is 0 at the start volume or when less than one step
		// remains.
		return nowVolume != startVolume && !(nowVolume < volGap) ? (long) (nowVolume / volGap * GAP) : 0;
	}

	/**
	 * データダウンロード用のファイルキー。未設定なら生成する
	 */
	public static String getAuthKey(int idx) {
		// Generates the key as writeEntryEncrypted does but stores it in the entry at once; the 8
		// bytes are returned as a String.
		byte[] byKeyText = null;
		try {
			PackFileEntry stFl = fileEntries[idx];
			if (stFl.key[0] == 0) {
				byKeyText = new byte[8];
				SecureRandom rnd = new SecureRandom();
				for (int i = 0; i < 8; i++) {
					int j = rnd.nextInt(62);
					if (j < 10) {
						j += 48;
					} else if (j < 36) {
						j += 55;
					} else {
						j += 61;
					}
					byKeyText[i] = (byte) j;
				}
				System.arraycopy(byKeyText, 0, stFl.key, 0, 8);
				OHActivity.logMessage("OHLib#writeFile", "auth generated");
			} else {
				byKeyText = stFl.key;
			}
		} catch (Exception e) {
			logException(e);
		} catch (OutOfMemoryError e) {
			OHActivity.logMessage("OHLib#writeFile", "fname=" + fileEntries[idx].fileName);
			logException(e);
		}
		return new String(byKeyText);
	}

	public static boolean playSe(String sound) {
		// Effects are prepared synchronously and started at once at volume 0.25. null also
		// releases sSeTrack and deletes seN.ogg files as the other players do.
		boolean success = false;
		OHActivity.logMessage("playSe", "" + sound);
		if (sound == null) {
			if (sSeTrack != null) {
				if (sSeTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					sSeTrack.stop();
				}
				sSeTrack.release();
				sSeTrack = null;
			}
			if (sSe != null) {
				sSe.stop();
				sSe.release();
				sSe = null;
			}
			int errorfileno = -1;
			for (int i = 0; i <= sSeFileIndex; i++) {
				File fl = OHActivity.appContext.getFileStreamPath("se" + i + ".ogg");
				if (fl.exists()) {
					boolean fSuess = fl.delete();
					if (!fSuess) {
						errorfileno = i;
					}
				}
			}
			sSeFileIndex = errorfileno + 1;
			return true;
		} else {
		    if (sound.equals(lastSe) && sSe != null) {
		    	sSe.pause();
		    	sSe.seekTo(0);
		    	sSe.start();
		    	success = true;
		    }  else {
		    	if (sSe != null) {
		    		sSe.stop();
		    	}
		    	if (sSe == null) {
		    		sSe = new MediaPlayer();
		    	}
		    	sSe.reset();
		    	try {
					GameFileStore fraw = new GameFileStore(sound);
					int len = fraw.remainingSize();
					File fl = OHActivity.appContext.getFileStreamPath("se" + sSeFileIndex + ".ogg");
					FileOutputStream fos = OHActivity.getCurrentActivity().openFileOutput("se" + sSeFileIndex + ".ogg", Context.MODE_PRIVATE);
					byte [] byBuf = new byte [1024 * 64];
					int pos = 0, rlen;
					while (pos < len) {
						rlen = fraw.readDecoded(byBuf);
						fos.write(byBuf, 0, rlen);
						pos += rlen;
					}
					fraw.close();
					fos.close();
					System.gc();
			    	sSe.reset();
					FileInputStream fis = new FileInputStream(fl);
					try {
						sSe.setDataSource(fis.getFD());
					} finally {
						fis.close();
					}
			    	sSe.setLooping(false);
			    	sSe.setAudioStreamType(AudioManager.STREAM_MUSIC);
			    	sSe.setVolume(0.25f, 0.25f);
					sSe.prepare();
					sSe.setOnCompletionListener(soundCompletion);
					sSe.start();
		        	success = true;
		        } catch (Exception e) {
		        	logException(e);
		        }
		    }
		}
		return success;
	}

	/**
	 * ogg/png/jpg は末尾を "_" にした名前で保存する
	 */
	public static String toBackupName(String filename) {
		// "bgm01.ogg" becomes "bgm01.og_"; other names are returned unchanged.
		if (filename.endsWith(".ogg") || filename.endsWith(".png") || filename.endsWith(".jpg")) {
			return filename.substring(0, filename.length() - 1) + "_";
		} else {
			return filename;
		}
	}

	public static boolean stopVoice() {
		playVoice(null);
		return true;
	}

	public static boolean stopSe() {
		playSe(null);
		return true;
	}

	public static SaveSlot[] listSaveFiles() {
		return collectSaveList();
	}

	/**
	 * system.dat のアンロック済みID
	 */
	public static int[] readUnlockIds() {
		// A missing system.dat is read as the single byte 0, giving an empty array. Ids are read
		// as unsigned 16-bit values after the count byte, and any parse error gives an empty
		// array.
		int[] ids;
		try {
			byte [] bySystem = GameFileStore.readFile("system.dat");
			ByteBuffer bb = ByteBuffer.wrap(bySystem == null ? new byte [] { 0 } : bySystem);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			int count = 0xff & bb.get();
			ids = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = 0xffff & bb.getShort();
			}
			return ids;
		} catch (Exception ex) {
			logException(ex);
			ids = new int[0];
		}
		return ids;
	}

	/**
	 * system.dat のアンロックID以降のデータ
	 */
	public static byte[] readSystemPayload() {
		// Payload starts after count * 2 + 1 bytes: [2, a, b, c, d, x] gives {x}. An error gives
		// null.
		byte[] wb;
		try {
			byte[] bySystem = GameFileStore.readFile("system.dat");
			bySystem = bySystem == null ? new byte[] { 0 } : bySystem;
			int offset = (0xff & bySystem[0]) * 2 + 1;
			wb = new byte[bySystem.length - offset];
			System.arraycopy(bySystem, offset, wb, 0, bySystem.length - offset);
		} catch (Exception e) {
			logException(e);
			wb = null;
		}
		return wb;
	}

	public static String getGoogleAccounts() {
		String fEmail;
		// Joins the names of accounts of type com.google with commas and URL-encodes them; with no
		// accounts the result is an empty string, and without a context it is null.
		if (OHActivity.appContext == null) {
			return null;
		}
		AccountManager accManager = AccountManager.get(OHActivity.appContext);
    	Account[] accounts = accManager.getAccountsByType("com.google");
    	fEmail = "";
    	if (accounts.length > 0) {
    		fEmail = accounts[0].name;
	    	for (int i = 1; i < accounts.length; i++) {
	    		fEmail = fEmail + ',' + accounts[i].name;
	    	}
    	}
		return URLEncoder.encode(fEmail);
	}

	static void clearPendingBgm() {
		pendingBgm = null;
	}

	/**
	 * 内部領域とデータ格納先のセーブデータを集めて並べ替える
	 */
	private static SaveSlot[] collectSaveList() {
		// Entry 0 is baseDir (crypt true) and entry 1 is app-private storage, which is scanned
		// first.
		String[][] lists = { new File(baseDir).list(), OHActivity.appContext.fileList() };
		// Sized for every listed name, so any number of matching save files fits.
		SaveSlot[] slots = new SaveSlot[lists[0].length + lists[1].length];
		boolean crypt = false;
		int count = 0;
		while (true) {
			String[] names = lists[crypt ? 0 : 1];
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				// Only isw plus three digits plus .SAV match, and the digits give the slot:
				// isw012.SAV is 12.
				if (Pattern.compile("^isw\\d\\d\\d\\.SAV$").matcher(name).matches()) {
					int no = Integer.parseInt(name.substring(3, 6));
					try {
						byte[] byBuf = readSaveSlot(crypt, no);
						if (byBuf != null) {
							slots[count] = new SaveSlot();
							slots[count].sdcard = crypt;
							slots[count].slot = no;
							slots[count].timestamp = sSaveDataStamp;
							// Save header: chapter short, label int, page short and charaMode
							// byte, little-endian; the title runs from byte 758 to the first zero
							// or to byte 824, at most 66 bytes.
							ByteBuffer bb = ByteBuffer.wrap(byBuf);
							bb.order(ByteOrder.LITTLE_ENDIAN);
							slots[count].chapter = bb.getShort() & 0xffff;
							slots[count].label = bb.getInt();
							slots[count].page = bb.getShort() & 0xffff;
							slots[count].charaMode = bb.get() & 0xff;
							int end = 758;
							while (end < 824 && byBuf[end] != 0) {
								end++;
							}
							slots[count].title = new String(byBuf, 758, end - 758);
							count++;
						}
					} catch (Exception e) {
						logException(e);
					}
				}
			}
			// After the baseDir pass the filled slots are copied out and sorted, with a SaveSlot
			// acting as the comparator.
			if (crypt) {
				SaveSlot[] result = new SaveSlot[count];
				for (int i = 0; i < result.length; i++) {
					result[i] = slots[i];
				}
				Arrays.sort(result, new SaveSlot());
				return result;
			}
			crypt = true;
		}
	}

	/**
	 * 読み込みバッファから情報を読み込む
	 * @param byBuf バッファ
	 * @throws IOException 読み込みエラー
	 */
	public final int readDecoded(byte [] byBuf) throws IOException {
		// Copies from byFbuf first. When less than byBuf remains and a stream is open, the rest of
		// the buffer is copied and the same call fills the remaining space from the stream.
		// Otherwise up to byBuf.length bytes come from the buffer. A 1024-byte header with a 64K
		// buffer returns 1024 plus up to 64512 stream bytes.
		logWithCaller("buflen=" + byBuf.length + ":byFbuflen=" + byFbuf.length);
		int pos = 0;
		int rlen;
		if (iFpos < byFbuf.length) {
			rlen = byFbuf.length - iFpos;
			if (rlen < byBuf.length && fisByte != null) {
				System.arraycopy(byFbuf, iFpos, byBuf, 0, rlen);
				iFpos += rlen;
			} else {
				if (rlen >= byBuf.length) {
					rlen = byBuf.length;
				}
				OHActivity.logMessage("OHLib#read", "byFbuf.len=" + byFbuf.length + ":iFpos=" + iFpos + ":buf.len=" + byBuf.length);
				System.arraycopy(byFbuf, iFpos, byBuf, 0, rlen);
				iFpos += rlen;
				return rlen;
			}
			pos = rlen;
		}
		logWithCaller("buf=" + byBuf + ":fis=" + fisByte);
		rlen = fisByte.read(byBuf, pos, byBuf.length - pos);
		iFpos += rlen;
		pos += rlen;
		return pos;
	}

	/**
	 * 読み込まれているファイルバッファの大きさを取得
	 * @throws IOException 読み込みエラー
	 */
	public final int remainingSize() throws IOException
	{
		// Buffer length plus bytes still available in the stream. It does not shrink as byFbuf is
		// consumed, so callers read it before reading, as the total.
		return byFbuf == null ? 0 : this.fisByte == null ? byFbuf.length : byFbuf.length + this.fisByte.available();
	}

	/**
	 * ファイルバッファのクローズ
	 * @throws IOException ファイルクローズのチェック
	 */
	public final void close() throws IOException
	{
		// Releases the stream and drops the buffer; readFile takes byFbuf before calling this, so
		// its array is still usable.
		if (this.fisByte != null) {
			this.fisByte.close();
			this.fisByte = null;
		}
		this.byFbuf = null;
		this.iFpos = 0;
	}

	/**
	 * 検査例外を宣言せずに投げ直す
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At the call sites T is inferred as RuntimeException, so the unchecked cast lets any
		// checked exception through unchanged; the return type lets callers write throw before the
		// call.
		throw (T) thrown;
	}
}
