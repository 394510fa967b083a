package jp.co.alnovio.stub;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's three servers (download.example, api.example, backup.gamestudio.example),
 * which can't be had here. One HTTP server on 127.0.0.1 serves them all at /getdata.php; the app
 * reaches it through the default SharedPreferences string "server" (DownloadService.serverUrl).
 * Game data (type=t): mode=ver, mode=list and mode=dl over a DataSet, each file encrypted with the
 * client's sauth key; the list holds the part scripts of the chapters bought (snr) only. Other
 * modes go to the answers registered with on(): CodeAnswers (bonus codes) and BackupAnswers (backup).
 */
public class StubServer {

	/** One answer: request parameters and raw body in, response body out (null: 404). */
	public interface Answer {
		byte[] answer(Map<String, String> params, byte[] body) throws Exception;
	}

	public final DataSet data;
	/** The mode=ver answer; the client wants at least 1335867379. */
	public volatile long version = DataSet.VERSION;
	/** Every request's parameters as text, in arrival order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer http;
	private final Map<String, Answer> answers = new HashMap<String, Answer>();

	private StubServer(DataSet data, int port) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		CodeAnswers.register(this);
		BackupAnswers.register(this);
		http.start();
	}

	/** Starts on a free loopback port over DataSet.standard(). */
	public static StubServer start() throws IOException {
		return new StubServer(DataSet.standard(), 0);
	}

	public static StubServer start(DataSet data, int port) throws IOException {
		return new StubServer(data, port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT", the value of the app's "server" setting. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** Points the app at this server (default SharedPreferences "server"). */
	public void point(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", url()).commit();
	}

	public void stop() {
		http.stop(0);
	}

	/** Registers the answer for requests without type=t whose mode parameter is the given one. */
	public synchronized void on(String mode, Answer answer) {
		answers.put(mode, answer);
	}

	/** Number of requests whose parameters contain the given text, e.g. count("mode=dl"). */
	public int count(String text) {
		int n = 0;
		synchronized (requests) {
			for (String r : requests) {
				if (r.contains(text)) n++;
			}
		}
		return n;
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] out;
		try {
			byte[] body = readAll(ex.getRequestBody());
			String query = ex.getRequestURI().getRawQuery();
			String text = query == null ? "" : query;
			if ("POST".equals(ex.getRequestMethod()) && body.length > 0) {
				text += (text.length() > 0 ? "&" : "") + new String(body, StandardCharsets.UTF_8);
			}
			requests.add(text);
			Map<String, String> params = parse(text);
			if ("t".equals(params.get("type"))) {
				out = gameData(params);
			} else {
				Answer answer;
				synchronized (this) {
					answer = answers.get(params.get("mode"));
				}
				out = answer == null ? null : answer.answer(params, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = null;
		}
		// A fixed length is sent, never chunked: the client needs Content-Length.
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		}
		ex.close();
	}

	/** type=t: the game-data protocol DownloadService speaks. */
	private byte[] gameData(Map<String, String> p) throws GeneralSecurityException {
		String mode = p.get("mode");
		// snr: the bought chapters ("2,3"); each set of them has its own version and list.
		String snr = p.get("snr") == null ? "" : p.get("snr");
		long bought = 0;
		for (int n = 2; n <= 5; n++) {
			if (DataSet.named(snr, n)) bought += 1 << n;
		}
		if ("ver".equals(mode)) {
			// Digits only, no newline: the client parses the whole body as a long.
			return Long.toString(version + bought).getBytes(StandardCharsets.US_ASCII);
		}
		if ("list".equals(mode)) {
			// The first line is skipped by the client; then "name value sig8" sorted by name.
			StringBuilder sb = new StringBuilder((version + bought) + "\n");
			for (String name : data.names(snr)) {
				sb.append(name).append(' ').append(data.stamp(name)).append(' ').append(data.signature(name)).append('\n');
			}
			return sb.toString().getBytes(StandardCharsets.US_ASCII);
		}
		if ("dl".equals(mode)) {
			String name = p.get("fn");
			byte[] plain = name == null ? null : data.listed(name);
			String auth = p.get("auth");
			// auth is the list's signature, with the client's user part possibly run on.
			if (plain == null || auth == null || !auth.startsWith(data.signature(name))) {
				return null;
			}
			if (name.startsWith("stmup")) {
				return plain;
			}
			String key = p.get("sauth");
			if (key == null || key.length() < 8) {
				return null;
			}
			return encrypt(name, plain, key.getBytes(StandardCharsets.US_ASCII));
		}
		return null;
	}

	/**
	 * Body for one file: IV ‖ AES-128-CBC(whole file) with the 8-byte key mirrored into 16; an ogg
	 * of 999968 bytes or more goes split: IV ‖ AES(first 992 bytes) (1024 bytes) then the rest plain.
	 */
	static byte[] encrypt(String name, byte[] plain, byte[] key8) throws GeneralSecurityException {
		byte[] k = new byte[16];
		for (int i = 0; i < 8; i++) {
			k[i] = k[15 - i] = key8[i];
		}
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
		boolean split = name.endsWith(".ogg") && plain.length >= 999968;
		byte[] enc = c.doFinal(plain, 0, split ? 992 : plain.length);
		int rest = split ? plain.length - 992 : 0;
		byte[] out = new byte[16 + enc.length + rest];
		System.arraycopy(c.getIV(), 0, out, 0, 16);
		System.arraycopy(enc, 0, out, 16, enc.length);
		System.arraycopy(plain, plain.length - rest, out, 16 + enc.length, rest);
		return out;
	}

	static Map<String, String> parse(String text) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			try {
				m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				m.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) {
			bo.write(b, 0, n);
		}
		return bo.toByteArray();
	}
}
