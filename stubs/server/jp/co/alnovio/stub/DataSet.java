/*
 * Keeps listed files, which names() and stamp() turn into the download list, apart from unlisted
 * extras that only get() reaches.
 */
package jp.co.alnovio.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in game data: the placeholder files StubServer lists and serves, generated here (plain
 * solid-colour images, placeholder sounds, small texts and scripts). Each job adds the files it
 * reads, one line each, in its section of standard().
 */
public class DataSet {

	/** Data version answered to mode=ver (the client wants at least 1335867379). */
	public static final long VERSION = 1700000000L;

	/** Listed files, sorted by String.compareTo as the list must be. */
	private final TreeMap<String, byte[]> files = new TreeMap<String, byte[]>();
	/** Files not in the list, served only by an answer (e.g. the bonus-code host's mode=dl). */
	private final Map<String, byte[]> extras = new HashMap<String, byte[]>();

	public static DataSet standard() {
		DataSet d = new DataSet();
		d.startAndTitle();
		// AdvRun (issue 5); parts 2 to 5 of each character are listed only once bought (issue 11)
		d.put("adv000.CSR", Scripts.adv000()).put("adv001.CSR", Scripts.adv001());
		for (int c = 1; c <= 5; c++) {
			for (int n = 2; n <= 5; n++) {
				d.put(String.format("adv%d%02d.CSR", c, n), c == 1 && n == 2 ? Scripts.adv102() : Scripts.part(c, n));
			}
		}
		d.png("stmtalk.png", 1280, 300, 0xf0e0c0).png("stmtalkn.png", 1280, 300, 0xe0f0c0)
				.png("stmcont.png", 48, 48, 0xc04000).png("stmsl01.png", 60, 60, 0x208080)
				.png("stmbt031.png", 96, 96, 0x8080c0).png("stmbt031n.png", 96, 96, 0x404060);
		for (int i = 2; i <= 20; i++) {
			d.png(String.format("stmup%02d.png", i), 64, 64, 0xf0f000 + i);
		}
		d.jpg("bg0010.jpg", 1280, 720, 0x336699).jpg("bg0020.jpg", 1280, 720, 0x669933)
				.jpg("bg0030.jpg", 1280, 720, 0x993366).jpg("ed001.jpg", 1280, 720, 0x202020);
		d.png("ch01010100.png", 600, 720, 0xd08080).png("ch02010100.png", 600, 720, 0x8080d0);
		d.ogg("se001.ogg").ogg("se099.ogg").ogg("bgm02.ogg");

		// screens (issue 6)
		d.jpg("stmbg012.jpg", 1280, 720, 0x403020).text("nameban.txt", "ばか,あほ,まぬけ")
				.png("stmbt101.png", 300, 90, 0x3070c0).png("stmbt101n.png", 300, 90, 0x183860)
				.png("stmbt102.png", 300, 90, 0xc07030).png("stmbt102n.png", 300, 90, 0x603818)
				.png("stmvl.png", 160, 90, 0x70a070).png("stmic001.png", 147, 147, 0xa0a0a0)
				.ogg("vc00000047.ogg");
		for (int i = 1; i <= 7; i++) {
			// Save-list thumbnails by route (chapter / 100).
			d.png(String.format("stmic%02d0.png", i), 147, 147, 0x102040 * i);
		}

		// extras, album, shop, bonus codes (issue 7)
		d.jpg("stmbg013.jpg", 1280, 720, 0x402030);
		d.png("stmpc2000.png", 350, 450, 0xc0a000);
		for (int i = 1; i <= 6; i++) {
			// Special's banners (only 03-06 are listed) and their pressed forms.
			d.png(String.format("stmsp%02d.png", i), 800, 160, 0x208080 + i * 0x101000);
			d.png(String.format("stmsp%02dn.png", i), 800, 160, 0x104040 + i * 0x080800);
		}
		for (int i = 1; i <= 5; i++) {
			// Route select thumbnails, the shop's chapter thumbnails 2-5, the trailers after parts 1-5.
			d.png(String.format("stmcs%02d2.png", i), 224, 340, 0x800000 + i * 0x001820);
			d.png(String.format("stmcs%02d2n.png", i), 224, 340, 0x400000 + i * 0x000c10);
			if (i > 1) d.png(String.format("stmpc%02d00.png", i), 350, 450, 0x008000 + i * 0x200008);
			d.jpg(String.format("ct%02d99.jpg", i), 640, 360, 0x202020 * i);
		}
		// Bonus voices: not listed, served only by the bonus-code host (CodeAnswers).
		d.extra("vc00040700.ogg", sound("vc00040700.ogg", 64)).extra("vc00040105.ogg", sound("vc00040105.ogg", 64));

		// file admin (issue 8)

		return d;
	}

	/** What start-up and the title read, and the files the table text (res/raw/items.txt) names. */
	private void startAndTitle() {
		jpg("stmbg001.jpg", 1280, 720, 0x203060);
		jpg("stmbg011.jpg", 1280, 720, 0x304020);
		png("stmcp.png", 320, 24, 0xc0c0c0);
		int[] colours = {0xe04040, 0xe08040, 0xe0e040, 0x80e040, 0x40e040,
				0x40e0a0, 0x40c0e0, 0x4060e0, 0x8040e0, 0xe040c0};
		for (int i = 1; i <= 10; i++) {
			// Normal and pressed ("n", darker) forms of the ten title buttons.
			png(String.format("stmbt%03d.png", i), 200, 80, colours[i - 1]);
			// Shifting right halves each channel, and the mask keeps a bit shifted out of one
			// channel from landing in the next; for example, 0xe04040 gives 0x702020.
			png(String.format("stmbt%03dn.png", i), 200, 80, (colours[i - 1] >> 1) & 0x7f7f7f);
		}
		png("stmbt002x.png", 200, 80, 0x606060);
		png("stmup01.png", 64, 64, 0xf0f0f0);
		// Large enough for the split layout of big oggs.
		ogg("bgm01.ogg", 1000000);
		// Voices of the table's *voices section.
		for (int c = 1; c <= 6; c++) {
			ogg(String.format("vc%08d.ogg", 40000 + c * 100));
		}
		// Album: the locked-entry picture, thumbnails and images of the table's *album section.
		png("stmal9999.png", 160, 90, 0x404040);
		png("stmal0001.png", 160, 90, 0xa05050);
		png("stmal0101.png", 160, 90, 0x5050a0);
		jpg("ev0001.jpg", 1280, 720, 0xa06060);
		jpg("ev0102.jpg", 1280, 720, 0x60a060);
		jpg("ev0101.jpg", 1280, 720, 0x6060a0);
	}

	/** Adds a solid-colour PNG. */
	public DataSet png(String name, int w, int h, int rgb) {
		return put(name, image("png", w, h, rgb));
	}

	/** Adds a solid-colour JPEG. */
	public DataSet jpg(String name, int w, int h, int rgb) {
		return put(name, image("jpg", w, h, rgb));
	}

	/** Adds a tiny placeholder ogg (not playable). */
	public DataSet ogg(String name) {
		return ogg(name, 64);
	}

	public DataSet ogg(String name, int size) {
		return put(name, sound(name, size));
	}

	/** A placeholder ogg: its page signature, its own name (so a player's copy tells which it is), zeros. */
	static byte[] sound(String name, int size) {
		// Arrays.copyOf pads with zeros up to size, or cuts the signature and name when size is
		// smaller; for example, "OggS" plus "se001.ogg" is 13 bytes, padded to 64.
		return Arrays.copyOf(("OggS" + name).getBytes(StandardCharsets.US_ASCII), size);
	}

	public DataSet text(String name, String text) {
		return put(name, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds or replaces a listed file (name: 4 to 16 ASCII bytes, no spaces). */
	public synchronized DataSet put(String name, byte[] content) {
		files.put(name, content);
		return this;
	}

	/** Adds a file that is not listed, for answers to serve. */
	public synchronized DataSet extra(String name, byte[] content) {
		extras.put(name, content);
		return this;
	}

	public synchronized void remove(String name) {
		files.remove(name);
		extras.remove(name);
	}

	/** A listed or extra file's content, or null. */
	public synchronized byte[] get(String name) {
		byte[] b = files.get(name);
		return b != null ? b : extras.get(name);
	}

	/**
	 * The list for the bought chapters named in snr ("2,3"): the free files, and part N of each
	 * character (adv1N to adv5N, part scripts adv102 to adv505) for each chapter N named.
	 */
	public synchronized Set<String> names(String snr) {
		Set<String> names = names();
		// Drops the part scripts of chapters not bought: for adv302.CSR, charAt(5) is '2', so the
		// file stays only if snr names 2, as in "2,3".
		names.removeIf(n -> n.matches("adv[1-5]0[2-5]\\.CSR") && !named(snr, n.charAt(5) - '0'));
		return names;
	}

	static boolean named(String snr, int chapter) {
		// The added commas make 2 match ",2," inside ",2,3," but not inside ",12,".
		return ("," + snr + ",").contains("," + chapter + ",");
	}

	synchronized byte[] listed(String name) {
		return files.get(name);
	}

	public synchronized Set<String> names() {
		// Returns a copy, so names(snr) can remove entries without touching files.
		return new TreeMap<String, byte[]>(files).keySet();
	}

	/** The list's second column: changes with the content, so a changed file is fetched again. */
	synchronized long stamp(String name) {
		return crc(files.get(name));
	}

	/** The list's 8-character signature, sent back as auth. */
	String signature(String name) {
		return String.format("%08x", crc(name.getBytes(StandardCharsets.US_ASCII)));
	}

	private static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	private static byte[] image(String format, int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		Arrays.fill(row, rgb);
		for (int y = 0; y < h; y++) {
			img.setRGB(0, y, w, 1, row, 0, w);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
