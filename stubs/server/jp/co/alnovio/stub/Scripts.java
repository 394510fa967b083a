package jp.co.alnovio.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in chapter scripts (adv%03d.CSR) and the small assembler that writes them in the layout
 * AdvRun.loadScriptFile and runScript read: "CSR1.00\0", the body offset, label/offset pairs, then
 * the commands, little-endian. Each label points at its own 06 02 command, as replay expects.
 */
public final class Scripts {
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final ByteArrayOutputStream jumps = new ByteArrayOutputStream();

	/** Prologue: scene, voice, choice; its end leads into chapter 1. */
	public static byte[] adv000() {
		return new Scripts().label(100).bg(1, 0).fx(4, 500).bgm(1).chara(4, 1, 1, 1, 0, 0)
				.voice(40100).say(1, "ようこそ、アリア。\n新しい学園生活の始まりだ。")
				.se(1).seWait().wait(300).chara(2, 2, 1, 1, 0, 0).wipe(6, 0, 300)
				.say(0, "一行目。\n二行目。\n三行目。\n四行目。\n五行目。")
				.choices("一緒に帰る", 200, "一人で帰る", 300)
				.label(200).set(1, 0, 1).voice(40200).say(2, "一緒に帰ろう。").jump(400)
				.label(300).set(1, 0, 2).say(2, "また明日。")
				.label(400).slide(12, 0, 300).say(0, "プロローグ終わり。").end().build();
	}

	/** Chapter 1 (common route): a flag test, a favor-up, an event picture; ends at the route select. */
	public static byte[] adv001() {
		return new Scripts().label(100).bg(2, 0).fx(5, 300).fx(4, 300).say(0, "第一章。")
				.ifJump(1, 0, 1, 300)
				.label(200).say(3, "一人で帰ったんだね。").jump(400)
				.label(300).say(3, "一緒に帰ったんだね。").set(0x101, 2, 1)
				.label(400).bg(200, 1).fx(4, 300).say(0, "思い出の一枚。").end().build();
	}

	/** Character 1, part 2: an ending picture, then the check for part 3. */
	public static byte[] adv102() {
		return new Scripts().label(100).bg(3, 0).fx(4, 300).bgm(1).say(1, "第二部。")
				.bg(250, 1).fx(4, 300).bgm(2).say(0, "エンディング。").end().build();
	}

	/**
	 * Character chara's part (2 to 5), said by the character: a scene and one line. Its end leads
	 * on through AdvRun's chapter end (next part, trailer or download notice; part 5 the title).
	 * adv50N marks content 10N00 as downloaded.
	 */
	public static byte[] part(int chara, int part) {
		return new Scripts().label(100).bg(3, 0).fx(4, 300).say(chara, "第" + "二三四五".charAt(part - 2) + "部。").end().build();
	}

	public Scripts label(int id) {
		put(jumps, id, 4);
		// The offset is taken before the 06 02 command is written, so the label points at that
		// command itself, counted from the body's start.
		put(jumps, body.size(), 4);
		return b(6, 2).i32(id);
	}

	public Scripts b(int... v) {
		for (int x : v) {
			body.write(x);
		}
		return this;
	}

	public Scripts u16(int v) {
		put(body, v, 2);
		return this;
	}

	public Scripts i32(int v) {
		put(body, v, 4);
		return this;
	}

	/** Text record: UTF-8, byte 1 between lines, byte 0 at the end. */
	public Scripts str(String s) {
		for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
			// UTF-8 continuation bytes are never 0x0A, so only real newlines become byte 1.
			body.write(x == '\n' ? 1 : x);
		}
		return b(0);
	}

	public Scripts bg(int code, int sub) { return b(2, 0, code, sub); }
	/** 3/4 crossfade, 3/5 fade to black. */
	public Scripts fx(int sub, int ms) { return b(3, sub).u16(ms); }
	/** 3/6..3/9 wipes with a soft edge in % of the width. */
	public Scripts wipe(int sub, int edge, int ms) { return b(3, sub, edge).u16(ms); }
	/** 3/10..3/13 slides over dist pixels (0 = whole screen). */
	public Scripts slide(int sub, int dist, int ms) { return b(3, sub).u16(dist).u16(ms); }
	/** Placement 2 right, 3 left, 4 middle, 6 auto. */
	public Scripts chara(int place, int chr, int grp, int eye, int ma, int mb) { return b(2, place, chr, grp, eye, ma, mb); }
	public Scripts bgm(int n) { return b(1, 10, n); }
	public Scripts se(int n) { return b(1, 20, n); }
	public Scripts seWait() { return b(1, 22); }
	public Scripts voice(int id) { return b(1, 30).i32(id); }
	public Scripts wait(int ms) { return b(1, 7).u16(ms); }
	public Scripts say(int speaker, String text) { return b(6, 0, speaker).b(6, 1).str(text); }
	public Scripts jump(int label) { return b(1, 0).i32(label); }
	public Scripts end() { return b(1, 2); }
	/** Variable op value: op 0 set, 2 add, 3 subtract; var 0x100+n is favor n, else flag. */
	public Scripts set(int var, int op, int value) { return b(7, 0).u16(var).b(op, 0).u16(value); }
	/** Jumps when var op value: 0 ==, 1 !=, 2 <=, 3 >=, 4 <, 5 >. */
	public Scripts ifJump(int var, int op, int value, int label) { return b(7, 2).u16(var).b(op, 0).u16(value).b(0).i32(label); }

	/** Text/label pairs: the choice block, up to 7 choices (label 0 = disabled). */
	public Scripts choices(Object... textAndLabel) {
		b(4, 16);
		for (int i = 0; i < textAndLabel.length; i += 2) {
			b(4, 17, 0).str((String) textAndLabel[i]).i32((Integer) textAndLabel[i + 1]);
		}
		return b(4, 18);
	}

	public byte[] build() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("CSR1.00\0".getBytes(StandardCharsets.US_ASCII));
		// 12 is the 8-byte magic plus this 4-byte field; with two labels (8 bytes each), the body
		// starts at 12 + 16 = 28.
		put(out, 12 + jumps.size(), 4);
		out.writeBytes(jumps.toByteArray());
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	private static void put(ByteArrayOutputStream out, int v, int n) {
		for (int i = 0; i < n; i++) {
			// Little-endian, low byte first; write keeps only the low 8 bits of each shifted
			// value.
			out.write(v >> (8 * i));
		}
	}
}
