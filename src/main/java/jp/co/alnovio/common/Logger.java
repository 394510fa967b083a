/*
 * A static, synchronized buffer of timestamped lines appended to a private file. init must be
 * called first, because flush keeps the lines in memory while no context is set.
 */
package jp.co.alnovio.common;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;

/** アプリ自身のログファイル(内部領域の log.txt)。行をためて flush で追記する */
public final class Logger
{
	static final String FILE_NAME = "log.txt";
	private static Context context = null;
	private static StringBuilder buffer = new StringBuilder();

	public static synchronized void init(Context cont) {
		// The application context is kept when available, so no activity is held here.
		context = cont.getApplicationContext() != null ? cont.getApplicationContext() : cont;
	}

	public static synchronized void writeLine(String text) {
		buffer.append(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date()))
			.append('\t').append(text).append('\n');
		// Past 8192 characters the buffer is written out; shorter runs stay in memory until flush
		// is called.
		if (buffer.length() > 8192) {
			flush();
		}
	}

	public static synchronized void writeError(Throwable err) {
		StringWriter sw = new StringWriter();
		err.printStackTrace(new PrintWriter(sw));
		writeLine(sw.toString());
		flush();
	}

	public static synchronized void flush() {
		if (context == null || buffer.length() == 0) {
			return;
		}
		try {
			FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_APPEND);
			fos.write(buffer.toString().getBytes("UTF-8"));
			fos.close();
			// The buffer is cleared only after a successful write, so a failed write keeps the
			// lines for the next flush.
			buffer.setLength(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void clear() {
		buffer.setLength(0);
		if (context != null) {
			context.deleteFile(FILE_NAME);
		}
	}
}
