/*
 * Downloads game data files into the app's store as an Android service and reports progress as a
 * status-bar notification, or to the current activity when one is showing. onStartCommand starts
 * one DownloadThread for the service. checkVersion reads the server data version and builds the
 * snr query suffix that updateList reuses. updateList merges the server file list into
 * GameFileStore.fileEntries, cleanupEntries and rebuildList then remove duplicates, settle
 * groupIds and compute the m/n and st group ranges, and runDownload drives downloadFiles and
 * verifyFiles using those ranges. The static cancelled, connectState and forceReload flags are
 * shared with the rest of the app, and each step records its failure kind in status.
 */
package jp.co.alnovio.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLProtocolException;

import jp.co.alnovio.isw.PackFileEntry;
import jp.co.alnovio.isw.R;
import jp.co.alnovio.isw.main;

/**
 * ゲームデータをサーバからダウンロードするサービス
 */
public class DownloadService extends Service {
    /**
     * Sum of mGroupLength and stGroupLength, set by rebuildList; downloadFiles uses it to switch
     * from the group entries to the entries before the m/n group.
     */
    int groupOffset;
    /**
     * Index of the first sorted entry whose name starts with "m" or "n" (-1 when none), and how
     * many follow in a row; both are set by rebuildList.
     */
    int mGroupStart;
    int mGroupLength;
    /**
     * The same start index and length for names starting with "st"; rebuildList closes a run that
     * reaches the end of the list.
     */
    int stGroupStart, stGroupLength;

    private final String appName = OHActivity.appName;
    /**
     * Failure kind of the last failing step; every false return from checkVersion, updateList,
     * downloadFiles and runDownload sets it first.
     */
    DownloadStatus status = DownloadStatus.NULL; 
    
    public static int pendingCount = 0;
    long elapsedTime = 0;

    /**
     * Checked between entries by verifyFiles and downloadFiles and after each round of
     * runDownload, so a cancel takes effect only after the current file.
     */
    static boolean cancelled = false;

    /**
     * Set by downloadFiles once it reaches the entries that come before the m/n group.
     */
    public static boolean inSecondPass = false;

    private Thread worker = null;
    /**
     * Drives the trailing dots of the progress text: reset at progress 0 and incremented per
     * progress call, so 0 to 3 dots cycle.
     */
    private int frameCounter = 0;
    /**
     * Counts onStartCommand calls; downloadFiles and runDownload return true early whenever it is
     * above zero.
     */
    int startCount = 0;
    /**
     * Parsed from the version reply; updateList compares it with GameFileStore.dataVersion and
     * stores it there after a merge.
     */
    long serverVersion = 0;
    /**
     * Integer pageIndex values of entries with a non-zero pageIndex; cleanupEntries sorts it so
     * that equal ids sit next to each other.
     */
    ArrayList groupIds;
    /**
     * True when updateList created or replaced at least one entry; rebuildList passes it to the
     * last writeEntry call.
     */
    boolean listUpdated;

    /**
     * With an activity showing, the code is handed to ErrorDialogTask on the GameFileStore
     * handler; otherwise progress 0 means checking, 1 to 10000 is hundredths of a percent, 10002
     * is completion and negative values are errors.
     */
    void showNotification(int progress) {  	
    	// The update marker is cleared on completion before either path is taken.
    	if (progress == 10002) {
    		init.setUpdateMarker(false);
    	}
    	OHActivity act = OHActivity.getCurrentActivity();
    	if (act != null) {
    		GameFileStore.handler.post(new ErrorDialogTask(this, new Integer(progress), act));
    	} else {
	        // 通知領域に表示するテキストの設定
	    	CharSequence contentTitle = null;
	    	CharSequence tickerText = null;
	        String notifyMessage;
	        boolean notifyAuto = false;
	        
	        if (progress == 0) {
	            // コンテントテキストの作成
	        	notifyMessage = appName + " ﾃﾞｰﾀﾀﾞｳﾝﾛｰﾄﾞ確認";
	            frameCounter = 0;
	            contentTitle = "ﾃﾞｰﾀﾀﾞｳﾝﾛｰﾄﾞ確認中";
	            tickerText = notifyMessage;
	        } else if (progress == 10002) {
	        	contentTitle = "ダウンロード完了：アプリを起動";
	        	tickerText = "ダウンロード完了";
	            notifyAuto = true;
	        } else if (progress > 0) {
	            // コンテントテキストの作成
	            frameCounter++;
	        	notifyMessage = appName + " 読込中";
	            // Hundredths of a percent become whole percent with a leading space: progress 4567
	            // gives " 45", and 10001 from runDownload gives " 100".
	            notifyMessage += String.format("% 2d", progress / 100);
	            // frameCounter % 4 picks 0 to 3 dots, so repeated calls animate the text.
	            notifyMessage += "%" + "...".substring(0, frameCounter % 4);
	            // タイトルの作成
	            tickerText = notifyMessage.subSequence(0, notifyMessage.length());
	            // The title drops the first four characters of the message, while the ticker keeps
	            // all of it.
	            contentTitle = notifyMessage.subSequence(4, notifyMessage.length());
	        } else {
	        	// Error codes come as -20000 - n; the notice shows -n
	        	switch(progress % 10000) {
	        	case -2:tickerText = "ダウンロードエラー";contentTitle = "ダウンロードエラー"; break;
	        	case -3:tickerText = "ファイル保存エラー";contentTitle = "ファイル保存エラー"; break;
	        	case -4:tickerText = "ネット接続エラー"	;contentTitle = "ネット接続エラー"; break;
	        	case -5:tickerText = "メモリー不足エラー"	;contentTitle = "メモリー不足エラー"; break;
	        	default:tickerText = "エラー"			;contentTitle = "エラー"	 ; break;
	        	}
	            // Errors and completion leave notifyAuto true so that their notice is not ongoing
	            // and the user can clear it.
	            notifyAuto = true;
	        }

	        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

	        // 通知インスタンス
	        Notification notification = new Notification(
	                R.drawable.icon_s, tickerText, System.currentTimeMillis());
	        

	        // コンテント生成
	        Intent notificationIntent = new Intent(this, main.class);
	        
	        // Tapping the notice opens main.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	        
	        notification.setLatestEventInfo(getApplicationContext(), appName, contentTitle, contentIntent);
	        if (!notifyAuto) {
	        	// Only checking and progress notices are ongoing, so they stay until replaced.
	        	notification.flags = Notification.FLAG_ONGOING_EVENT;
	        }
	        
	        // A fixed id of 1 makes each call replace the previous notice rather than add one.
	        notificationManager.notify(1, notification);
    	}
    }
    
    /**
     * Moves connectState between 0 and 1 and posts a UI task only on a real change: 0 to 1 posts
     * NetworkRetryRunnable and 1 to 0 posts ActivityRefreshRunnable. From any other value a false
     * call resets the state to 0 with nothing posted, and repeated calls with the same flag do
     * nothing.
     */
    private static void setNetworkBusy(boolean dis) {
    	GameFileStore.logWithCaller("" + dis + ":" + connectState);
    	
    	if (connectState == 1) {
    		if (dis == false) {
    			connectState = 0;
    	    	GameFileStore.handler.post(new ActivityRefreshRunnable());
    		}
    	} else if (connectState == 0) {
    		if (dis == true) {
    			connectState = 1;
    	    	GameFileStore.handler.post(new NetworkRetryRunnable());
    		}
    	} else {
    		if (dis == false) {
    			connectState = 0;
    		}
    	}
    }

    /**
     * When true, updateList skips the saved file.lst shortcut once and then resets the flag.
     */
    static boolean forceReload = false;
    
    /***********FOR FILE LIST**************/
    private byte[] listBytes;
    /**
     * Offset into listBytes and listText at the same time; the two agree only while each byte of
     * the list decodes to one character.
     */
    private int listPos;
    private String queryPrefix;
    private String listText;
    /**
     * currentEntryName is the name of the existing entry at entryIndex (null past its end);
     * parsedName is the name on the current list line (null past the last line).
     */
    private String currentEntryName, parsedName;
    private int entryIndex;
    /**
     * Attempts per request in httpGetWithRetry; an https redirect gives back the attempt it used.
     */
    private final static int MAX_RETRY = 8;
    /**
     * 0 is normal and 1 is busy; the retry loops in httpGetWithRetry stop when it is 2.
     */
    static int connectState = 0;
    /**
     * Built by checkVersion and appended to the list query by updateList, so checkVersion must run
     * first.
     */
    private String snrParams = "";

    /**
     * Set by cleanupEntries when readerror names any file; runDownload then runs verifyFiles after
     * each download pass.
     */
    boolean needsRecheck = false;

    /**
     * 1行目をスキップするメソッド
     */
    private void skipLine(byte[] buf) {
        listPos = 0;
        while (listPos < buf.length) {
            if (buf[listPos] == (byte) '\n') {
                listPos++;
                break;
            } else {
                listPos++;
            }
        }
    }
    
    /**
     * Counts lines from pos, and a last line without a newline still counts: "a\nb" gives 2, "a\n"
     * gives 1, and an empty remainder gives 0.
     */
    private static int countLinesFrom(byte[] buf, int pos) {
        int lines = 0;
        
        while (pos < buf.length) {
            lines++;
            while (pos < buf.length) {
                if (buf[pos] == (byte) '\n') {
                    pos++;
                    break;
                }
                pos++;
            }
        }
        return lines;
    }

    /**
     * サーバのデータバージョンを取得する
     */
    final boolean checkVersion() {
        byte[] buf = null;
        snrParams = "";
        // Each unlock check that returns zero or more appends its ids, and the ids can repeat:
        // only the 10200 and 10300 checks passing gives ",2,3".
        if (GameFileStore.checkUnlock(10900) >= 0) {
        	snrParams += ",2,3,4,5";
        }
        if (GameFileStore.checkUnlock(10200) >= 0) {
        	snrParams += ",2";
        }
        if (GameFileStore.checkUnlock(10300) >= 0) {
        	snrParams += ",3";
        }
        if (GameFileStore.checkUnlock(10400) >= 0) {
        	snrParams += ",4";
        }
        if (GameFileStore.checkUnlock(10500) >= 0) {
        	snrParams += ",5";
        }
        // Drops the leading comma: ",2,3" becomes "&snr=2,3"; with no unlocks the query has no snr
        // part.
        if (snrParams.length() > 0) snrParams = "&snr=" + snrParams.substring(1);
        
        try {
            String uid = GameFileStore.uidParam == null ? "" : GameFileStore.uidParam;
            buf = httpGet("https://download.example/getdata.php?"
            		+ queryPrefix 
            		+ "mode=ver"
            		+ uid + snrParams);
            
        } catch (Exception e) {
            // Any exception from the request is reported as a network connection failure, while a
            // null or empty reply is reported as a download failure.
            GameFileStore.logException(e);
            status = DownloadStatus.NET_CONNECT;
            return false;
        }
        if (buf == null) {
        	status = DownloadStatus.DOWNLOAD;
        	return false;
        } else {
	        if (buf.length <= 0) {
	        	status = DownloadStatus.DOWNLOAD;
	        	return false;
	        } else {
		        // The reply must be a plain decimal number; any other text makes Long.parseLong
		        // throw out of this method.
		        serverVersion = Long.parseLong(new String(buf));
		        return true;
	        }
        }
    }
    
    /**
     * 設定 "server" (例 http://127.0.0.1:8123) があれば、アドレスのスキームとホストをその値に置き換える
     */
    public static String serverUrl(String url) {
    	String server = PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext).getString("server", null);
    	int pos = url.indexOf('/', url.indexOf("://") + 3);
    	return (server == null || server.length() == 0 || pos < 0) ? url : server + url.substring(pos);
    }

    public static byte[] httpGet(String szUrl) throws IOException {
    	// Always uses the retrying mode with its waits and the busy state.
    	return httpGetWithRetry(szUrl, true);
    }

    /**
     * Returns the whole body of the first usable reply, or null when the attempts run out or
     * connectState turns 2. A connect failure other than a timeout clears the busy state and is
     * rethrown to the caller.
     */
    public static byte[] httpGetWithRetry(String szUrl, boolean useRetry) throws IOException {
        HttpURLConnection urlConnection = null;
    	GameFileStore.logMessage("getHttp", "szUrl:" + szUrl);
    	byte[] buffer = null;
    	
        URL url = new URL(serverUrl(szUrl));
        
        // 待ち時間は再試行のたびに延ばす
        long timeout = 0;
        
        for (int j = 0;j < MAX_RETRY;j++) {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Each attempt can take up to 30 s to connect and 30 s more per stalled read, on top
            // of the waits.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            
            try {
            	urlConnection.connect();
            } catch (SocketTimeoutException e) {
            	GameFileStore.logException(e);
            	urlConnection.disconnect();
            	GameFileStore.logMessage("timeout", "to1");
                if (useRetry ) {
                	GameFileStore.logWithCaller("to2");
                	// connectState is read both before and after the sleep, so a stop that arrives
                	// during the wait ends the loop right after it.
                	if (connectState == 2) break;
                	GameFileStore.logWithCaller("to3");
                	setNetworkBusy(true);
                	timeout += 30000;
                	try {
                		Thread.sleep(timeout);
                	} catch (InterruptedException ie) {
                	}
                	if (connectState == 2) break;
                }
            	GameFileStore.logMessage("connect", "timeout:" + szUrl + " sleep:" + timeout);
            	continue;
            } catch (Exception e) {
            	setNetworkBusy(false);
            	throw e;
            }

            int len;
            try {
	            // A non-200 reply is retried at once, with no wait and no change to the busy
	            // state.
	            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) { 
	            	urlConnection.disconnect();
	            	continue;
	            }
            	// getContentLength is -1 for a reply of unknown length, so such replies are never
            	// accepted in either mode.
            	len = urlConnection.getContentLength();
            	if (useRetry ) {
            		// In retry mode a body of 4 bytes or less counts as unusable and is retried
            		// after a longer wait; without retry only a body of zero or unknown length is
            		// rejected.
            		if (len <= 4) {
            			if (connectState != 2) {
            				setNetworkBusy(true);
	            			urlConnection.disconnect();
	            			// 2回目以降は待ち時間を増やす
	            			timeout += 30000;
	            			GameFileStore.logMessage("connect", "len<=4:" + szUrl + " sleep:" + timeout);
	            			try {
	            				Thread.sleep(timeout);
	            			} catch (InterruptedException ie) {
	            			}
            			}
	            		
	                	if (connectState == 2) break;
	            		
	            		continue;
            		}
            	} else {
            		if (len <= 0) {
            			urlConnection.disconnect();
	            		continue;
            		}
            	}
                /*
                 * 試行成功時処理
                 */
                buffer = new byte[len];
            	// Read the strings from the server's response.
            	InputStream	iStream			= urlConnection.getInputStream();
            	DataInputStream	dataStream	= new DataInputStream(iStream);
            	
            	// Loops until exactly len bytes are in the buffer, since one read can return
            	// fewer.
            	for (int read, offs = 0;offs < len;offs += read) {
            		read = dataStream.read(buffer, offs, len - offs);
            	}
            	dataStream.close();
            	urlConnection.disconnect();
            	// Success clears the busy state before the redirect check.
            	setNetworkBusy(false);
            } catch (SSLProtocolException e) {
            	// An SSL protocol error is retried at once and does not mark the network busy.
            	GameFileStore.logException(e);
            	// https側で再試行する
            	urlConnection.disconnect();
            	continue;
            } catch (Exception e) {
                GameFileStore.logException(e);
                urlConnection.disconnect();
                // Other read failures mark the network busy and retry; when connectState is 2 the
                // loop ends and null is returned.
                if (connectState != 2 ) {
                	setNetworkBusy(true);
                	continue;
                }
                break;
            }
            // 応答がhttps://で始まるURLなら、そちらへ切り替えて取得し直す
            if (len > 8) {
            	try {
            		String text = new String(buffer);
            		if (text.startsWith("https://")) {
            			url = new URL(text);
            			j -= 1;
            			continue;
            		}
            	} catch (Exception e) {
            	}
            }
            return buffer;
        }
        // Running out of attempts clears the busy state so the UI leaves its retry mode.
        setNetworkBusy(false);
        return null;
    }
    
    
    /**
	 * サーバのファイルリストを取得し、ファイルエントリを更新する
	 * 
	 * @return リストが使用可能になった場合true
	 */
    final boolean updateList() {
    	// Returns false with status LOAD_LIST when a saved file.lst should be loaded instead, true
    	// at once when the versions already match, and otherwise downloads the list and merges it
    	// into the existing entries.
    	listUpdated = false;
    	GameFileStore.logTrace("getList:" + serverVersion + ":" + GameFileStore.dataVersion);
        // 保存済みのfile.lstがあれば、そちらの読み込みに回す
        if (!forceReload && GameFileStore.dataVersion == 0) {
        	if (new File(OHActivity.appContext.getFilesDir(), "file.lst").exists()) {
        		System.gc();
        		Runtime runtime = Runtime.getRuntime();
        		GameFileStore.logTrace("DalvikTotal=" + runtime.totalMemory() + 
                		":DalvikFree=" + runtime.freeMemory() + ":DalvikMax=" + runtime.maxMemory() + 
                		":NativeTotal=" + Debug.getNativeHeapSize() + 
                		":NativeUsed=" + Debug.getNativeHeapAllocatedSize() + 
                		":NativeFree=" + Debug.getNativeHeapFreeSize());
        		GameFileStore.flushLog();
        		status = DownloadStatus.LOAD_LIST;
        		return false;
        	}
        }
        forceReload = false;
        // Same version: entries are kept, and only groupIds is rebuilt from their non-zero
        // pageIndex values.
        if (serverVersion == GameFileStore.dataVersion) {
        	groupIds = new ArrayList();
	       	for (int i = 0 ; i < GameFileStore.fileEntries.length ; i++) {
	        	if (GameFileStore.fileEntries[i].pageIndex != 0) {
        			groupIds.add(Integer.valueOf(GameFileStore.fileEntries[i].pageIndex));
        		}
	       	}
	       	return true;
        }
       	try {
            String uid = GameFileStore.uidParam == null ? "" : GameFileStore.uidParam;
       		listBytes = httpGet("https://download.example/getdata.php?"
       				+ queryPrefix 
       				+ "mode=list"
       				+ uid + snrParams);
   		} catch (Exception e) {
   			status = DownloadStatus.NET_CONNECT;
   			return false;
   		}
       	if (listBytes == null) {
       		status = DownloadStatus.DOWNLOAD;
       		return false;
       	}
       	
        // The first line of the reply is a header; each following line holds the name, a number
        // and an 8-character signature, split by single spaces.
        skipLine(listBytes);
       	
        // The line count sizes the new array, and duplicate lines lower it later.
        int entryCount = countLinesFrom(listBytes, listPos);
       	 
        listText = new String(listBytes);
        GameFileStore.logWithCaller("listlen=" + listText.length() + ":" + listText);
        int e = listText.indexOf(" ", listPos);
        parsedName = listText.substring(listPos, e);
    	listPos = e + 1;
    	
        entryIndex = 0;
        // The loop below merges two name-ordered sequences, the old entries at entryIndex and the
        // list lines at listPos, and it is correct only when both are in ascending name order.
        currentEntryName = GameFileStore.fileEntries == null ? null: GameFileStore.fileEntries[entryIndex].fileName;
        
       	PackFileEntry []fileEntries = new PackFileEntry[entryCount];
       	 
    	groupIds = new ArrayList();
    	
       	for (int i = 0 ; i < entryCount ; i++) {
        	// A list line with the same name as the entry just built is skipped, and i is wound
        	// back so its slot is reused.
        	if (i > 0 && fileEntries[i - 1].fileName.equals(parsedName)) {
        		// 重複した行は読み飛ばす
        		entryCount--;
        		i--;
        		advanceName();
        		continue;
        	}
        	// cmp < 0 means a new name, cmp > 0 an old entry missing from the list, 0 a match.
        	// With old [a, c] and list [b, c], "a" is dropped, "b" is added and "c" is compared by
        	// number.
        	int cmp = currentEntryName == null ? -1 : (parsedName == null ? 1:parsedName.compareTo(currentEntryName));
        	if (cmp > 0) {
        		// Old entries the server no longer lists are left out of the new array.
        		i--;
        		advanceEntry();
        		continue;
        	}
        	
        	e = listText.indexOf(" ", listPos);
        	// The second field is compared with the fileSize the old entry holds for that name.
        	long nFtm = Long.parseLong(new String(listBytes, listPos, e - listPos));
        	if (cmp < 0) {
        		// 新規エントリ
            	fileEntries[i] = new PackFileEntry();
            	// A brand-new name gets a new 8-byte key array.
            	fileEntries[i].key = new byte[8];
        	} else {
        		// Every old entry kept under its name adds its group id, whether it is reused or
        		// replaced.
        		if (GameFileStore.fileEntries != null && GameFileStore.fileEntries[entryIndex].pageIndex != 0) {
        			groupIds.add(Integer.valueOf(GameFileStore.fileEntries[entryIndex].pageIndex));
        		}
        		if (GameFileStore.fileEntries != null && GameFileStore.fileEntries.length > entryIndex && GameFileStore.fileEntries[entryIndex] != null) {
        			GameFileStore.logAdvMessage(GameFileStore.fileEntries[entryIndex].fileName, "nFtm=" + nFtm + ":ftime=" + GameFileStore.fileEntries[entryIndex].fileSize);
        		}
        		// An unchanged number reuses the old object as it is, keeping its flags, so it
        		// does not count as an update.
        		if (nFtm == GameFileStore.fileEntries[entryIndex].fileSize) {
	            	fileEntries[i] = GameFileStore.fileEntries[entryIndex];
	            	GameFileStore.logAdvMessage(GameFileStore.fileEntries[entryIndex].fileName, "i1=" + i + ":ssize=" + fileEntries[i].flags);
	            	advanceEntry();
	            	advanceName();
	            	continue;
        		} else {
	            	// 同名だが更新されたエントリ
	        		fileEntries[i] = new PackFileEntry();
            		fileEntries[i].pageIndex  = GameFileStore.fileEntries[entryIndex].pageIndex;
            		fileEntries[i].key        = GameFileStore.fileEntries[entryIndex].key;
        		}
        	}
        	fileEntries[i].fileName = parsedName;
        	fileEntries[i].fileSize = nFtm;
        	// The signature is the 8 characters after the space that ends the number;
        	// downloadFiles sends it as the auth value.
        	fileEntries[i].signature = new String(listBytes, ++e, 8);
        	// shortName is the last four characters, so a name shorter than four characters throws
        	// here.
        	fileEntries[i].shortName = parsedName.substring(parsedName.length() - 4, parsedName.length());
        	fileEntries[i].enabled = false;
        	advanceName();
        	listUpdated = true;
        }
       	
        // Skipped duplicates leave unused slots at the end, which are cut off here.
        if (fileEntries.length > entryCount) {
       		PackFileEntry []trimmed = new PackFileEntry[entryCount];
       		System.arraycopy(fileEntries, 0, trimmed, 0, entryCount);
       		GameFileStore.logWithCaller("lenn=" + entryCount + ":" + fileEntries.length);
       		fileEntries = trimmed;
       	}
        
       	GameFileStore.logTrace("nFileListTime = mDlTime");
       	
       	// The version and the entry array are replaced only after the whole list has been merged.
       	GameFileStore.dataVersion = serverVersion;
       	
       	GameFileStore.fileEntries = fileEntries;

        return true;
    }

    /**
     * GameFileStore.fileEntries must be non-null here; past its end the name becomes null, so each
     * later list line compares as new.
     */
    private void advanceEntry() {
    	entryIndex++;
        if (entryIndex < GameFileStore.fileEntries.length) {
    		currentEntryName = GameFileStore.fileEntries[entryIndex].fileName;
    	} else {
    		currentEntryName = null;
    	}
	}

	static void logEntries(String message) {
    	// Logs the names and flags of the first two entries, only when both exist.
    	if (GameFileStore.fileEntries != null && GameFileStore.fileEntries.length > 1 && GameFileStore.fileEntries[0] != null && GameFileStore.fileEntries[1] != null) {
	    	GameFileStore.logTrace(message + GameFileStore.fileEntries[0].fileName + ":" + GameFileStore.fileEntries[0].flags + ":" + GameFileStore.fileEntries[1].fileName + ":" + GameFileStore.fileEntries[1].flags);
    	}
	}

	/**
     * ファイルリストの次の行へ進み、ファイル名を取得する
     */
    private void advanceName() {
    	// Moves to the line after the next newline; once that offset passes the byte length, no
    	// further names are read.
    	int e = listText.indexOf("\n", listPos);
    	listPos = e + 1;
        if (listPos >= listBytes.length) {
        	parsedName = null;
    		return;
    	}
        e = listText.indexOf(" ", listPos);
        parsedName = listText.substring(listPos, e);
    	listPos = e + 1;
    }

    /**
     * 重複エントリの除去、読み込みエラー記録の反映、グループの整合性確認を行う
     */
    static void cleanupEntries(DownloadService service) {
    	int i = 0;
    	while (i < GameFileStore.fileEntries.length - 1) {
    		if (GameFileStore.fileEntries[i].fileName.equals(GameFileStore.fileEntries[i + 1].fileName)) {
    			if (GameFileStore.fileEntries != null && GameFileStore.fileEntries.length > i + 1 && GameFileStore.fileEntries[i] != null && GameFileStore.fileEntries[i + 1] != null) {
    				GameFileStore.logAdvMessage(GameFileStore.fileEntries[i].fileName, "ip=" + i + ":" + GameFileStore.fileEntries[i].flags + ":" + GameFileStore.fileEntries[i + 1].fileName + ":" + GameFileStore.fileEntries[i + 1].flags);
    			}
    			PackFileEntry []entries = new PackFileEntry[GameFileStore.fileEntries.length - 1];
    			// 未使用側のエントリを残さないよう、削除する側を選ぶ
    			if (GameFileStore.fileEntries[i].pageIndex == 0 || GameFileStore.fileEntries[i].flags == 0) {
    				i--;
    			}
    			// The dropped entry's group id is taken out of groupIds once, and a missing id is
    			// ignored.
    			if (GameFileStore.fileEntries[i + 1].pageIndex != 0) {
    				try {
    					service.groupIds.remove(service.groupIds.indexOf(Integer.valueOf(GameFileStore.fileEntries[i + 1].pageIndex)));
    				} catch (Exception e) {
    				}
    			}
    			System.arraycopy(GameFileStore.fileEntries, 0, entries, 0, i + 1);
    			if (i < GameFileStore.fileEntries.length - 2) {
    				System.arraycopy(GameFileStore.fileEntries, i + 2, entries, i + 1, entries.length - i - 1);
    			}
    			GameFileStore.fileEntries = entries;
    			if (i < 0) {
    				i = 0;
    			}
    			continue;
    		}
    		i++;
    	}
    	logEntries("st21:");
    	// Sorting puts equal ids next to each other, which both later steps rely on.
    	Collections.sort(service.groupIds);
    	service.needsRecheck = false;

    	// 前回記録された読み込みエラーのファイルを反映する
    	FileInputStream stream = null;
    	try {
    		// A missing readerror file throws, and the catch leaves needsRecheck false.
    		stream = OHActivity.appContext.openFileInput("readerror");
    		int available = stream.available();
    		byte[] buf = new byte[available];
    		for (int offs = 0; offs < available; offs += stream.read(buf, offs, available - offs)) {
    		}
    		stream.close();
    		stream = null;

    		File file = OHActivity.appContext.getFileStreamPath("readerror");
    		if (file.exists()) {
    			// The file is deleted once read, so its names are applied only once.
    			file.delete();
    		}
    		String[] names = new String(buf).split(",");
    		// A trailing comma leaves an empty last name, which is dropped.
    		if (names[names.length - 1].equals("")) {
    			String[] trimmed = new String[names.length - 1];
    			System.arraycopy(names, 0, trimmed, 0, names.length - 1);
    			names = trimmed;
    		}
    		service.needsRecheck = names.length > 0;
    		for (int k = 0; k < GameFileStore.fileEntries.length && names.length > 0; k++) {
    			for (int n = 0; n < names.length; n++) {
    				if (GameFileStore.fileEntries[k].fileName.equals(names[n])) {
    					String[] rest = new String[names.length - 1];
    					System.arraycopy(names, 0, rest, 0, n);
    					System.arraycopy(names, n + 1, rest, n, rest.length - n);
    					GameFileStore.logMessage("DownloadServer", "fname=" + GameFileStore.fileEntries[k].fileName);
    					int pageIndex = GameFileStore.fileEntries[k].pageIndex;
    					int pos;
    					for (pos = 0; pos < service.groupIds.size() && ((Integer) service.groupIds.get(pos)).intValue() != pageIndex; pos++) {
    					}
    					// If the entry's group id appears twice in a row, one copy is removed and
    					// the entry leaves its group; otherwise the entry is marked so
    					// downloadFiles checks that it can be read.
    					if (pos + 1 < service.groupIds.size() && ((Integer) service.groupIds.get(pos + 1)).intValue() == pageIndex) {
    						service.groupIds.remove(pos + 1);
    						GameFileStore.fileEntries[k].pageIndex = 0;
    					} else {
    						GameFileStore.logMessage("DownloadServer", "needchkread = true");
    						GameFileStore.fileEntries[k].enabled = true;
    					}
    					// Each matched name is removed from the list, so the outer loop stops once
    					// all names are found.
    					names = rest;
    				}
    			}
    		}
    	} catch (Exception e) {
    		if (stream != null) {
    			try {
    				stream.close();
    			} catch (Exception ex) {
    			}
    		}
    	}
    	logEntries("st22:");

    	// 同じグループIDが複数あるグループの各ファイルを確認する
    	boolean groupHandled = false;
    	int groupId = 0;
    	for (int k = 0; k < service.groupIds.size(); k++) {
    		// Only a repeated id is acted on. For [3, 5, 5, 5] with every group 5 file opening, k
    		// = 2 clears those files' groups and removes two 5s, and the next pass removes the
    		// last 5, leaving [3].
    		if (((Integer) service.groupIds.get(k)).intValue() != groupId) {
    			groupId = (Integer) service.groupIds.get(k);
    			groupHandled = false;
    		} else {
    			if (!groupHandled) {
    				ArrayList members = new ArrayList();
    				for (int m = 0; m < GameFileStore.fileEntries.length; m++) {
    					if (GameFileStore.fileEntries[m].pageIndex == groupId) {
    						try {
    							// Each member file is opened and closed as a read check; the first
    							// failure clears that entry's group and abandons the group.
    							new GameFileStore(GameFileStore.fileEntries[m].fileName).close();
    							members.add(Integer.valueOf(m));
    						} catch (Exception e) {
    							GameFileStore.fileEntries[m].pageIndex = 0;
    							members.clear();
    							break;
    						}
    					}
    				}
    				// No members, or a failed member, removes just this copy of the id;
    				// groupHandled stays false, so a further copy is checked again.
    				if (members.isEmpty()) {
    					service.groupIds.remove(k);
    					k--;
    					continue;
    				}
    				while (!members.isEmpty()) {
    					GameFileStore.fileEntries[((Integer) members.get(0)).intValue()].pageIndex = 0;
    					members.remove(0);
    				}
    				// Both copies of the id sit at k - 1 and k, so removing k - 1 twice deletes
    				// them and k -= 2 revisits the shifted list.
    				service.groupIds.remove(k - 1);
    				service.groupIds.remove(k - 1);
    				k -= 2;
    				groupHandled = true;
    				continue;
    			}
    			// Copies beyond the first pair of a handled group are simply removed.
    			service.groupIds.remove(k);
    			k--;
    		}
    	}
    }
    
	/**
	 * Opens every entry and fully decodes each .jpg and .png as a bitmap. A failure is logged and
	 * marks the result false, but the loop continues, and the completion notice is sent only when
	 * every file passed.
	 */
	final boolean verifyFiles() {
		boolean chk = true;
    	for (int i = 0 ; i < GameFileStore.fileEntries.length && ! cancelled ; i++) {
            // Progress starts at 1 so it never falls into the checking state: entry 50 of 200
            // gives 2501, shown as " 25%".
            showNotification((i * 10000 / GameFileStore.fileEntries.length) + 1);
    		
            try {
            	GameFileStore store = new GameFileStore(GameFileStore.fileEntries[i].fileName);            	
    	
            	if (GameFileStore.fileEntries[i].fileName.endsWith(".jpg") ||
            			GameFileStore.fileEntries[i].fileName.endsWith(".png")) {
    	            byte[]	buffer	= new byte[store.remainingSize()];
    	            
    	            store.readDecoded(buffer);
    	            store.close();
    	            
    	            BitmapFactory.Options options = new BitmapFactory.Options();
    	        	options.inPurgeable = true;
    	            Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
    	            
    	            if (bmp != null) bmp.recycle();
    	            else chk = false;
            	} else {
            		store.close();
            	}
            	
            } catch (Exception e) {
                GameFileStore.logException(e);
                chk = false;
            }
    	}
    	if (chk) {
	    	// A cancel that ends the loop early still counts as a pass and shows the error notice
	    	// rather than completion.
	    	showNotification(cancelled ? -1 : 10002);
    	}
    	return chk;
	}

    /**
     * ファイル名順に並べ替えて同名エントリをまとめ、グループ位置を求めてリストを書き出す
     */
    static void rebuildList(DownloadService service) {
    	ArrayList list = new ArrayList(Arrays.asList(GameFileStore.fileEntries));
    	Collections.sort(list, new FileEntryComparator());
    	// Index 0 is only ever prev, so an entry at index 0 cannot start a group.
    	PackFileEntry prev = (PackFileEntry) list.get(0);
    	service.mGroupStart = -1;
    	service.mGroupLength = 0;
    	service.stGroupStart = -1;
    	service.stGroupLength = 0;
    	for (int i = 1; i < list.size(); i++) {
    		PackFileEntry entry = (PackFileEntry) list.get(i);
    		if (prev.fileName.equals(entry.fileName)) {
    			// 同名のエントリは1つにまとめ、読み込み確認の対象にする
    			prev.enabled = true;
    			list.set(i - 1, prev);
    			do {
    				list.remove(i);
    				if (i >= list.size()) {
    					break;
    				}
    				entry = (PackFileEntry) list.get(i);
    			} while (i < list.size() && prev.fileName.equals(entry.fileName));
    		}
    		prev = entry;
    		// m/nで始まるグループの位置と長さ
    		if (service.mGroupStart == -1) {
    			if (prev.fileName.startsWith("m") || prev.fileName.startsWith("n")) {
    				service.mGroupStart = i;
    			}
    		} else if (service.mGroupLength == 0 && !prev.fileName.startsWith("m") && !prev.fileName.startsWith("n")) {
    			// For [a, b, m1, n1, s, st1, st2] the m/n run starts at 2 and ends at "s", giving
    			// length 2; an m/n run reaching the end keeps length 0.
    			service.mGroupLength = i - service.mGroupStart;
    		}
    		// stで始まるグループの位置と長さ
    		if (service.stGroupStart == -1) {
    			if (prev.fileName.startsWith("st")) {
    				service.stGroupStart = i;
    			}
    		} else if (service.stGroupLength == 0 && !prev.fileName.startsWith("st")) {
    			service.stGroupLength = i - service.stGroupStart;
    		}
    	}
    	// An st group that runs to the end of the list ends there.
    	if (service.stGroupStart != -1 && service.stGroupLength == 0) {
    		service.stGroupLength = list.size() - service.stGroupStart;
    	}
    	service.groupOffset = service.mGroupLength + service.stGroupLength;
    	GameFileStore.fileEntries = (PackFileEntry[]) list.toArray(new PackFileEntry[0]);
    	// ヘッダ(時刻8バイト+件数2バイト)と1件58バイトのエントリ
    	GameFileStore.fileListData = new byte[GameFileStore.fileEntries.length * 58 + 10];
    	ByteBuffer buffer = ByteBuffer.wrap(GameFileStore.fileListData);
    	// The header is written little-endian, and the count is cast to short, so more than 32767
    	// entries wrap.
    	buffer.order(ByteOrder.LITTLE_ENDIAN);
    	GameFileStore.logTrace("updateListEnd:" + service.listUpdated + ":" + GameFileStore.dataVersion);
    	buffer.putLong(GameFileStore.dataVersion);
    	buffer.putShort((short) GameFileStore.fileEntries.length);
    	for (int i = 0; i < GameFileStore.fileEntries.length - 1; i++) {
    		GameFileStore.writeEntry(i, false, null);
    	}
    	// Only the final writeEntry call receives listUpdated; the others pass false.
    	GameFileStore.writeEntry(GameFileStore.fileEntries.length - 1, service.listUpdated, null);
    }
	
    /**
     * Fetches every entry that lacks valid stored data or fails its read check, in group order. It
     * returns false with status set at the first fetch or save failure, and true after the loop,
     * on a cancel, or as soon as startCount is above zero.
     */
    final boolean downloadFiles() {
        int j = 0;
        inSecondPass = false;
		for (int i = 0 ; i < GameFileStore.fileEntries.length && ! cancelled ; i++) {
            showNotification((i * 10000 / GameFileStore.fileEntries.length) + 1);

            // m/nグループ、stグループ、その前のエントリ、残りの順にダウンロードする
            if (i < mGroupLength) {
            	j = mGroupStart + i;
            } else if (i < groupOffset) {
	        	j = i - mGroupLength + stGroupStart;
	        } else if (i < groupOffset + mGroupStart) {
	        	j = i - groupOffset;
	        	inSecondPass = true;
	        } else if (i < stGroupStart + stGroupLength) {
	        	j = i - stGroupLength;
	        } else {
	        	j = i;
	        }
	        
	        PackFileEntry entry = GameFileStore.fileEntries[j];
        	
        	GameFileStore.logAdvMessage(entry.fileName, "i1=" + j + ":ssize=" + entry.flags + ":needchkread=" + entry.enabled);
        	
        	// Stored data that is valid is skipped unless the entry is marked for a read check; a
        	// check that fails falls through to a fresh download.
        	if (entry.flags != 0 && GameFileStore.isEntryValid(j)) {
            	GameFileStore.logAdvMessage(entry.fileName, "chkok");
            	if (!entry.enabled) {
            		continue;
            	}
            	try {
    				GameFileStore store = new GameFileStore(entry.fileName);            	

	            	if (entry.fileName.endsWith(".jpg") ||
	            			entry.fileName.endsWith(".png")) {
	    	            byte[]	buffer	= new byte[store.remainingSize()];
	    	            
	    	            store.readDecoded(buffer);
	    	            store.close();
	    	            
	    	            BitmapFactory.Options options = new BitmapFactory.Options();
	    	        	options.inPurgeable = true;
	    	            Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
	    	            
	    	            if (bmp != null) {
	    	            	bmp.recycle();
	    	            	continue;
	    	            }
	            	} else {
	            		store.close();
	            		continue;
	            	}
            	} catch (Exception e) {
                    GameFileStore.logException(e);
            	}
        	}
        	// Memory is collected and logged before each fetch, since whole files are held in
        	// memory.
        	System.gc();
        	
        	Runtime runtime = Runtime.getRuntime();
            GameFileStore.logTrace("DalvikTotal=" + runtime.totalMemory() + 
            		":DalvikFree=" + runtime.freeMemory() + ":DalvikMax=" + runtime.maxMemory() + 
            		":NativeTotal=" + Debug.getNativeHeapSize() + 
            		":NativeUsed=" + Debug.getNativeHeapAllocatedSize() + 
            		":NativeFree=" + Debug.getNativeHeapFreeSize());
			
    		byte[] buf = null;
    		try {
      			if (entry.fileName.equals("adv00.CSR")) {
        			GameFileStore.logTrace("adv00:" + entry.flags + ":" + entry.enabled);
      			}
      		
      			GameFileStore.flushLog();
      			
      			// "stmup" files are requested without the sauth value and saved through
      			// writeEntryEncrypted; all others send getAuthKey(j) and are saved through
      			// writeEntryPlain.
      			if (entry.fileName.startsWith("stmup")) {
            		buf = httpGet("https://download.example/getdata.php?"
    	            		+ queryPrefix + "mode=dl" + "&fn=" + entry.fileName + "&auth=" + entry.signature + GameFileStore.uidParam);
        		} else {
        			GameFileStore.logMessage("DownloadService", "https://download.example/getdata.php?"
    	            		+ queryPrefix + "mode=dl" + "&fn=" + entry.fileName + "&auth=" + entry.signature + GameFileStore.uidParam
    	            		);
            		buf = httpGet("https://download.example/getdata.php?"
    	            		+ queryPrefix + "mode=dl" + "&fn=" + entry.fileName + "&auth=" + entry.signature + GameFileStore.uidParam + 
    	            		"&sauth=" + GameFileStore.getAuthKey(j));
            	}
            	GameFileStore.logMessage("DownloadService", "buf.len=" + (buf == null ? 0 : buf.length));
        	} catch (Exception e) {
        		GameFileStore.logException(e);
                status = DownloadStatus.NET_CONNECT;
            	return false;
        	}
        	// This returns before the fetched data is saved.
        	if (startCount > 0) return true;
        	if (buf == null) {
            	status = DownloadStatus.DOWNLOAD;
            	return false;
            } else try {
            	// The data is written first and the entry record second; a false result from
            	// either is reported as a save error, while an IOException is reported as a lack
            	// of disk space.
            	if (!(entry.fileName.startsWith("stmup") ? GameFileStore.writeEntryEncrypted(buf, j) : GameFileStore.writeEntryPlain(buf, j)) || !GameFileStore.writeEntry(j, true, null)) {
        			GameFileStore.logMessage("DownloadService", "save_err=" + j);
    	            status = DownloadStatus.SAVE_FILE;
        			return false;
        		}
            } catch (IOException e) {
            	status = DownloadStatus.DISK_LESS;
        		return false;
            }
        }
    	return true;
	}

    /**
     * ダウンロードと読み込み確認を最大4回まで繰り返す
     */
    static boolean runDownload(DownloadService service) {
    	for (int i = 0; i < 4; i++) {
    		if (!service.downloadFiles()) {
    			return false;
    		}
    		if (service.startCount > 0) {
    			return true;
    		}
    		if (cancelled) {
    			service.showNotification(-1);
    			return true;
    		}
    		if (!service.needsRecheck) {
    			service.showNotification(10002);
    			return true;
    		}
    		// 10001 shows as " 100%" while verification runs.
    		service.showNotification(10001);
    		if (service.verifyFiles()) {
    			return true;
    		}
    		// A failed check resets the notice to checking before the next download round.
    		service.showNotification(0);
    	}
    	service.status = DownloadStatus.VERIFY;
    	return false;
    }
     
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start requests.
        return null;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	GameFileStore.logMessage("DownloadService", "onCreate()");
    	// AppSetup.initialize runs before anything else that uses app state, including the first
    	// notice.
    	AppSetup.initialize();
    	// Every query built in this class begins with this prefix.
    	queryPrefix = "type=t" + "&";
    	showNotification(0);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	startCount++;
    	// Only one worker thread is started per service instance; later start requests only raise
    	// startCount.
    	if (worker == null) {
    		worker = new DownloadThread(this);
    		if (worker != null) worker.start();
   		}
    	// The system does not restart the service after killing it, so a stopped download needs a
    	// new start request.
    	return START_NOT_STICKY;
    }
}
