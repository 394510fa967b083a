/*
 * Round-trip tests for GameFileStore: data is written through its own encoders and writers into a
 * temporary baseDir and read back with its readers. setUp clears the cached tables and system data
 * so each test starts cold. The static store helpers also lay down the encrypted data folder for
 * FileAdminTest, and readAll drains a reader through readDecoded.
 */
package jp.co.alnovio.common;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.alnovio.isw.PackFileEntry;
import jp.co.alnovio.isw.SaveSlot;

/** file.lst, data files, save slots, unlock ids and tables, through GameFileStore's own routines */
@RunWith(RobolectricTestRunner.class)
public class GameFileStoreTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		OHActivity.appContext = RuntimeEnvironment.getApplication();
		GameFileStore.sStrKeyText = "test-key-0123456789".getBytes();
		GameFileStore.baseDir = tmp.getRoot().getPath() + "/";
		GameFileStore.sSystem = null;
		GameFileStore.group = null;
		GameFileStore.dressGroupCount = null;
	}

	static PackFileEntry entry(String name) {
		PackFileEntry e = new PackFileEntry();
		e.fileName = name;
		// shortName is the last four characters and signature is SIG plus the first five, both
		// checked after the list is read back.
		e.shortName = name.substring(name.length() - 4);
		e.key = new byte[8];
		e.signature = "SIG" + name.substring(0, 5);
		return e;
	}

	/** Stores the data set's files of these names through GameFileStore's own writer. */
	public static void store(java.util.List<String> names, jp.co.alnovio.stub.DataSet data) throws Exception {
		byte[][] contents = new byte[names.size()][];
		for (int i = 0; i < contents.length; i++) {
			contents[i] = data.get(names.get(i));
		}
		store(names.toArray(new String[0]), contents);
	}

	/** Stores each content under its entry's name (entries sorted by name). */
	static void store(String[] names, byte[][] contents) throws Exception {
		// mkdir, not mkdirs, so baseDir itself must already exist.
		new File(GameFileStore.baseDir + "data").mkdir();
		// The entry table is replaced wholesale, so index i given to writeEntryEncrypted is the
		// position in names.
		GameFileStore.fileEntries = new PackFileEntry[names.length];
		for (int i = 0; i < names.length; i++) {
			GameFileStore.fileEntries[i] = entry(names[i]);
		}
		for (int i = 0; i < names.length; i++) {
			assertTrue(GameFileStore.writeEntryEncrypted(contents[i], i));
		}
	}

	static byte[] readAll(GameFileStore fs) throws Exception {
		// readDecoded may return fewer bytes than asked, so the loop copies n bytes at a time
		// until remainingSize bytes are in.
		byte[] buf = new byte[fs.remainingSize()];
		int pos = 0;
		while (pos < buf.length) {
			byte[] part = new byte[buf.length - pos];
			int n = fs.readDecoded(part);
			System.arraycopy(part, 0, buf, pos, n);
			pos += n;
		}
		fs.close();
		return buf;
	}

	@Test
	public void fileListWrittenByWriteEntryIsReadBackSortedAndMerged() {
		String[] names = { "zz01.dat", "aa01.dat", "zz01.dat" };
		GameFileStore.fileEntries = new PackFileEntry[names.length];
		for (int i = 0; i < names.length; i++) {
			PackFileEntry e = entry(names[i]);
			e.fileSize = 100 + i;
			e.timestamp = 1000L * i;
			e.flags = 10 + i;
			e.key = ("KEY0000" + i).getBytes();
			GameFileStore.fileEntries[i] = e;
		}
		// A 10-byte header (a long and a short) plus 58 bytes for each of the three records.
		GameFileStore.fileListData = new byte[10 + 58 * names.length];
		GameFileStore.encodeLongHeader(GameFileStore.fileListData, 1400000000L);
		GameFileStore.encodeShortHeader(GameFileStore.fileListData, (short) names.length);
		assertTrue(GameFileStore.writeEntry(0, false, null));
		assertTrue(GameFileStore.writeEntry(1, false, null));
		assertTrue(GameFileStore.writeEntry(2, true, null));
		GameFileStore.fileEntries = null;

		// Read back sorted by name, aa01.dat, written second, comes first with its own size 101,
		// time 1000, flags 11 and key.
		assertEquals(1400000000L, init.readFileList(new ArrayList<PackFileEntry>()));
		PackFileEntry[] list = GameFileStore.fileEntries;
		assertEquals(2, list.length);
		assertEquals("aa01.dat", list[0].fileName);
		assertEquals(101, list[0].fileSize);
		assertEquals(1000L, list[0].timestamp);
		assertEquals(11, list[0].flags);
		assertEquals("KEY00001", new String(list[0].key));
		assertEquals("SIGaa01.", list[0].signature);
		assertEquals(".dat", list[0].shortName);
		assertFalse(list[0].enabled);
		// The two zz01.dat records merge into the first one, marked enabled.
		assertEquals("zz01.dat", list[1].fileName);
		assertEquals(100, list[1].fileSize);
		assertTrue(list[1].enabled);
	}

	@Test
	public void dataFilesReadBackWholeAndSplit() throws Exception {
		// 1,200,000 patterned bytes, so any byte lost or moved across the split would break the
		// comparison.
		byte[] big = new byte[1200000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 31 + i / 977);
		}
		byte[] small = "chapter one text".getBytes("UTF-8");
		store(new String[] { "bgm01.ogg", "text01.txt" }, new byte[][] { big, small });

		assertTrue(GameFileStore.isEntryValid(0));
		assertTrue(GameFileStore.isEntryValid(1));
		assertEquals(8, GameFileStore.fileEntries[1].key.length);
		assertTrue(new File(GameFileStore.baseDir + "data/bgm01.og_").exists());
		assertArrayEquals(small, readAll(new GameFileStore("text01.txt")));
		// The split .ogg: an encrypted head, then the plain rest; every byte must come back.
		GameFileStore fs = new GameFileStore("bgm01.ogg");
		// sIndex 0 and the full length are checked before any read.
		assertEquals(0, fs.sIndex);
		assertEquals(big.length, fs.remainingSize());
		assertArrayEquals(big, readAll(fs));
		// A name with no entry reads as null.
		assertNull(GameFileStore.readFile("none1.txt"));
	}

	@Test
	public void saveSlotRoundTripAndCorruption() throws Exception {
		byte[] buf = new byte[1000];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) (i * 7);
		}
		// The assertions below show chapter and page stored low byte first at offsets 0 and 6, and
		// the title as a zero-ended UTF-8 string at offset 758.
		buf[0] = 3; buf[1] = 0;     // chapter 3
		buf[6] = 12; buf[7] = 0;    // page 12
		byte[] title = "Talk".getBytes("UTF-8");
		System.arraycopy(title, 0, buf, 758, title.length);
		buf[758 + title.length] = 0;
		assertTrue(GameFileStore.saveSlot(false, 3, buf));
		// A second copy goes to the SD side as slot 5 with a fixed time, so the list has one save
		// of each kind.
		assertTrue(GameFileStore.saveSlotWithTime(true, 5, buf.clone(), 1500000000000L));

		assertArrayEquals(buf, GameFileStore.loadSaveBytes(false, 3));
		SaveSlot[] slots = GameFileStore.listSaveFiles();
		assertEquals(2, slots.length);
		// Slot 5 is listed before slot 3; only the SD entry's fixed time and parsed fields are
		// checked.
		assertEquals(3, slots[1].slot);
		assertFalse(slots[1].sdcard);
		assertEquals(5, slots[0].slot);
		assertTrue(slots[0].sdcard);
		assertEquals(1500000000000L, slots[0].timestamp);
		assertEquals(3, slots[0].chapter);
		assertEquals(12, slots[0].page);
		assertEquals("Talk", slots[0].title);

		// One flipped byte of the stored IV changes the first plain byte: the checksum fails.
		RandomAccessFile f = new RandomAccessFile(OHActivity.appContext.getFileStreamPath("isw003.SAV"), "rw");
		int b = f.read();
		f.seek(0);
		f.write(b ^ 0x01);
		f.close();
		// The damaged slot loads as null and drops out of the list, leaving slot 5 until it is
		// deleted.
		assertNull(GameFileStore.loadSaveBytes(false, 3));
		assertEquals(1, GameFileStore.listSaveFiles().length);
		assertTrue(GameFileStore.deleteSave(true, 5));
		assertEquals(0, GameFileStore.listSaveFiles().length);
	}

	@Test
	public void unlockIdsThenCheckUnlock() throws Exception {
		// adv503.CSR and vo01.ogg exist; vo02.ogg and adv502.CSR do not, which gives the 0 results
		// below.
		store(new String[] { "adv503.CSR", "vo01.ogg" }, new byte[][] { "script".getBytes(), "voice".getBytes() });
		ItemEntry voice = new ItemEntry();
		voice.id = 40001;
		voice.file = "vo01.ogg";
		ItemEntry missing = new ItemEntry();
		missing.id = 40002;
		missing.file = "vo02.ogg";
		GameFileStore.group = new ItemEntry[][] { { voice, missing } };
		// The payload 1, 0, 1 is written first and must still read back after both unlockIds
		// calls.
		GameFileStore.writeSystemData(null, new byte[] { 1, 0, 1 });

		assertEquals(-1, GameFileStore.isUnlocked(123));
		assertEquals(-1, GameFileStore.checkUnlock(10300));
		assertTrue(GameFileStore.unlockIds(new int[] { 123, 40001 }));
		// Four ids over two calls; clearing sSystem makes readUnlockIds go to the file.
		assertTrue(GameFileStore.unlockIds(new int[] { 10900, 40002 }));
		GameFileStore.sSystem = null;   // read system.dat from the file again
		assertEquals(4, GameFileStore.readUnlockIds().length);
		assertArrayEquals(new byte[] { 1, 0, 1 }, GameFileStore.readSystemPayload());

		assertEquals(0, GameFileStore.isUnlocked(123));
		assertEquals(-1, GameFileStore.isUnlocked(124));
		assertEquals(1, GameFileStore.checkUnlock(40001));   // unlocked and its file opens
		assertEquals(0, GameFileStore.checkUnlock(40002));   // unlocked, file missing
		// 10900 is the bundle: 10300 opens adv503.CSR, 10200 finds no adv502.CSR.
		assertEquals(1, GameFileStore.checkUnlock(10300));
		assertEquals(0, GameFileStore.checkUnlock(10200));
	}

	@Test
	public void parseScriptTablesBuildsEveryTable() {
		// A line starting with * opens a table, one starting with a comma names a group, and the
		// others are comma-separated records of the current group.
		GameFileStore.script = new String[] {
				"table", "*voices",
				",GroupA", "40001,Title1,vo01.ogg,Sub1", "40002,Title2,vo02.ogg,Sub2,Note2",
				",GroupB", "40101,Title3,vo03.ogg,Sub3",
				"*album",
				",Album1", "text1,th01.jpg,ev0101.jpg,ev0102.jpg", "text2,th02.jpg,ev0103.jpg",
				"*dress", "50001,Dress1,dr01.png,det,cat,nm,x,7",
				"*item", ",Items", "60001,Item1,2,det,cat,nm,9" };
		GameFileStore.parseScriptTables();

		assertArrayEquals(new String[] { "GroupA", "GroupB" }, GameFileStore.groupName);
		// In *voices the third to fifth fields become file, name and note; the note is optional.
		assertEquals(2, GameFileStore.group.length);
		assertEquals(2, GameFileStore.group[0].length);
		assertEquals("vo02.ogg", GameFileStore.group[0][1].file);
		assertEquals("Sub2", GameFileStore.group[0][1].name);
		assertEquals("Note2", GameFileStore.group[0][1].note);
		assertEquals(40101, GameFileStore.group[1][0].id);

		assertArrayEquals(new String[] { "Album1" }, GameFileStore.dressGroupName);
		// In *album the first field is the name, the second the category, and the rest stay joined
		// as file.
		assertEquals("text1", GameFileStore.dressGroups[0][0].name);
		assertEquals("th01.jpg", GameFileStore.dressGroups[0][0].category);
		assertEquals("ev0101.jpg,ev0102.jpg", GameFileStore.dressGroups[0][0].file);
		// One album group still gets its file count.
		assertArrayEquals(new int[] { 3 }, GameFileStore.dressGroupCount);

		// The first item, from *dress, takes value 7 from its last field, and the dress records
		// also form item group 0 under a fixed name ahead of Items.
		assertEquals(7, GameFileStore.item[0].value);
		assertArrayEquals(new String[] { "衣装", "Items" }, GameFileStore.itemGroupName);
		assertEquals(50001, GameFileStore.itemGroup[0][0].id);
		// In *item the third field is the type and the last is the value.
		assertEquals(2, GameFileStore.itemGroup[1][0].type);
		assertEquals(9, GameFileStore.itemGroup[1][0].value);
	}
}
