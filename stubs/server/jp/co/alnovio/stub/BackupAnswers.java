package jp.co.alnovio.stub;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in answers of the backup host (backup.gamestudio.example, upload and restore), registered
 * on StubServer at its start. mode=svup (POST) keeps what a user (uid) uploads: every parameter but
 * mode and uid, each "name=seconds,base64"; answers "0", or "-1" without a user. mode=save returns
 * that text for 30 days after the upload; else "-1" without a user, "-2" nothing kept, "-3" expired.
 */
class BackupAnswers {

	/** How long an upload is kept, in seconds: 30 days. */
	static final long KEEP = 30L * 24 * 60 * 60;

	static void register(StubServer s) {
		// Uploads live only in these in-memory maps, both guarded by kept's lock, so they last
		// only as long as this server object.
		Map<String, String> kept = new HashMap<String, String>();
		Map<String, Long> times = new HashMap<String, Long>();
		s.on("svup", (q, body) -> {
			String uid = q.get("uid");
			if (uid == null || uid.isEmpty()) return bytes("-1");
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : q.entrySet()) {
				if (e.getKey().equals("mode") || e.getKey().equals("uid")) continue;
				sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
			}
			synchronized (kept) {
				kept.put(uid, sb.toString());
				times.put(uid, System.currentTimeMillis() / 1000);
			}
			return bytes("0");
		});
		s.on("save", (q, body) -> {
			String uid = q.get("uid");
			if (uid == null || uid.isEmpty()) return bytes("-1");
			synchronized (kept) {
				if (!kept.containsKey(uid)) return bytes("-2");
				if (System.currentTimeMillis() / 1000 - times.get(uid) > KEEP) {
					kept.remove(uid);
					return bytes("-3");
				}
				return bytes(kept.get(uid));
			}
		});
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}
}
