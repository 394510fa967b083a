package jp.co.alnovio.stub;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in answers of the bonus-code host (api.example, mode=item and mode=dl), registered on
 * StubServer at its start, from a small code table of its own.
 * mode=item&code=C: "mediaId,fileKey,fileName,size" for a valid code (fileKey is the note of the
 * voice's line in res/raw/items.txt), -2 for an expired one, -1 for any other.
 * mode=dl&fn=F&mid=M: the plain bytes of the file a code names, from the data set's extras.
 */
class CodeAnswers {

	/** code, media id, file key, file name (served from DataSet extras). */
	static final String[][] CODES = {
		{"ISWBONUS", "7", "BONUS701", "vc00040700.ogg"},
		{"ISWVOICE", "5", "BONUS105", "vc00040105.ogg"},
	};
	static final String[] EXPIRED = {"ISWOLD01"};

	static void register(final StubServer s) {
		s.on("item", (q, body) -> {
			String code = q.get("code");
			for (String c : EXPIRED) {
				if (c.equals(code)) return ascii("-2");
			}
			for (String[] c : CODES) {
				// A code counts as valid only while its file is in the data set, so removing that
				// extra turns its answer into -1.
				byte[] file = s.data.get(c[3]);
				if (c[0].equals(code) && file != null) {
					return ascii(c[1] + "," + c[2] + "," + c[3] + "," + file.length);
				}
			}
			return ascii("-1");
		});
		s.on("dl", (q, body) -> {
			for (String[] c : CODES) {
				if (c[3].equals(q.get("fn")) && c[1].equals(q.get("mid"))) {
					return s.data.get(c[3]);
				}
			}
			return null;
		});
	}

	/** Exact bytes, no newline: the client parses the body as it comes. */
	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}
}
