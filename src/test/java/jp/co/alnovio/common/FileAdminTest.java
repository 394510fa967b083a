/*
 * Walks the file admin screens from the settings screen over a data folder built under a temporary
 * folder. setUp resets GameFileStore's static state, makes two roots a and b, points baseDir at
 * root a and stores three encrypted files through GameFileStoreTest.store. waitFor and press pump
 * the main looper while the screens work on other threads, then click a dialog button. The tests
 * cover the update check, the data check, moving data between the roots, and backup and restore.
 */
package jp.co.alnovio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import jp.co.alnovio.isw.Option;
import jp.co.alnovio.isw.PackFileEntry;
import jp.co.alnovio.isw.main;
import jp.co.alnovio.stub.StubServer;
import store.BillingStore;

/** File admin: update check, data check and move (FaChgPath), backup and restore on the stand-in server */
@RunWith(RobolectricTestRunner.class)
public class FileAdminTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	String rootA, rootB;
	StubServer server;
	static final String BASE = "/jp.co.alnovio.isw/";
	static final byte[][] CONTENTS = { "first file".getBytes(), "second file".getBytes(), "third file".getBytes() };

	@Before
	public void setUp() throws Exception {
		// A phone shows its screens in touch mode (no list row preselected).
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// OHActivity and GameFileStore keep static state, so each field a test can change is set
		// again before every test.
		OHActivity.appContext = RuntimeEnvironment.getApplication();
		GameFileStore.sStrKeyText = "test-key-0123456789".getBytes();
		GameFileStore.sSystem = null;
		GameFileStore.fileListData = null;
		GameFileStore.dataVersion = 1400000000L;
		GameFileStore.dressGroupCount = new int[] { 3 };
		GameFileStore.screenScale = 1f;
		rootA = tmp.newFolder("a").getPath();
		rootB = tmp.newFolder("b").getPath();
		GameFileStore.storagePaths = new String[] { rootA, rootB };
		GameFileStore.baseDir = rootA + BASE;
		new File(GameFileStore.baseDir + "data").mkdirs();
		write(GameFileStore.baseDir + "data/disk.id", "12345678901234567890123456789012");
		// CONTENTS[i] is written as entry i, so aa01, bb01 and cc01 hold the first, second and
		// third text.
		GameFileStoreTest.store(new String[] { "aa01.dat", "bb01.dat", "cc01.dat" }, CONTENTS);
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	static void write(String path, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write(text.getBytes());
		out.close();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the activity shows dialog id (the tasks work on their own threads). */
	static AlertDialog waitFor(Activity act, int id) throws Exception {
		// Up to 1000 rounds with a 10 ms sleep, about ten seconds, before failing with the last
		// dialog id shown.
		for (int i = 0; i < 1000; i++) {
			idle();
			Dialog d = shadowOf(act).getDialogById(id);
			if (d != null && d.isShowing()) return (AlertDialog) d;
			Thread.sleep(10);
		}
		fail("dialog " + id + " not shown, last " + shadowOf(act).getLastShownDialogId());
		return null;
	}

	static void press(Activity act, int id, int which) throws Exception {
		waitFor(act, id).getButton(which).performClick();
		// Idling after the click lets the button's callbacks run before the caller goes on.
		idle();
	}

	/** Settings, then its file admin button. */
	static FileAdmin fileAdmin() {
		Option option = Robolectric.buildActivity(Option.class).setup().get();
		option.findViewById(16).performClick();
		return Robolectric.buildActivity(FileAdmin.class, shadowOf(option).getNextStartedActivity()).setup().get();
	}

	static FaChgPath chgPath() {
		FileAdmin admin = fileAdmin();
		admin.onItemSelected(0, 1, null);
		return Robolectric.buildActivity(FaChgPath.class, shadowOf(admin).getNextStartedActivity()).setup().get();
	}

	@Test
	public void updateCheckAsksThenStartsMainInDownloadMode() throws Exception {
		FileAdmin admin = fileAdmin();
		// Item 0 is the update check: yes on dialog 101008 starts main with mode 1 and finishes
		// the screen.
		admin.onItemSelected(0, 0, null);
		press(admin, 101008, AlertDialog.BUTTON_POSITIVE);
		Intent next = shadowOf(admin).getNextStartedActivity();
		assertEquals(main.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("mode", 0));
		assertTrue(admin.isFinishing());
	}

	@Test
	public void checkDataRepairsSwapFileDropsOrphansAndSendsUnreadableToUpdate() throws Exception {
		String data = GameFileStore.baseDir + "data/";
		// bb01.dat is renamed to a bare number matching its pageIndex, a swap file the check must
		// put back under its own name.
		assertTrue(new File(data + "bb01.dat").renameTo(new File(data + "7")));
		GameFileStore.fileEntries[1].pageIndex = 7;
		write(data + "orphan.bin", "left over");
		// Deleting cc01.dat gives the one error expected below, and orphan.bin the one cleaned
		// file.
		assertTrue(new File(data + "cc01.dat").delete());

		FaChgPath chg = chgPath();
		// In FaChgPath the list position picks a root: choosing the root that holds the data runs
		// the check, choosing the other moves the data there.
		chg.onItemClick(null, null, 0, 0);
		AlertDialog done = waitFor(chg, 102001);
		assertEquals(3, chg.fileCount);
		assertEquals(1, chg.errorCount);
		assertEquals(1, chg.cleanedCount);
		assertFalse(new File(data + "orphan.bin").exists());
		assertFalse(new File(data + "7").exists());
		assertArrayEquals(CONTENTS[1], GameFileStore.readFile("bb01.dat"));
		// The next start reads the whole list back, with the swap entry under its own name.
		GameFileStore.fileEntries = null;
		assertEquals(1400000000L, init.readFileList(new ArrayList<PackFileEntry>()));
		assertEquals(3, GameFileStore.fileEntries.length);
		// pageIndex 0 shows the repaired entry was written back without its swap index.
		assertEquals(0, GameFileStore.fileEntries[1].pageIndex);

		// A file that could not be read: OK goes to the update check (main, mode 1).
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent next = shadowOf(chg).getNextStartedActivity();
		assertEquals(main.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("mode", 0));
	}

	@Test
	public void checkWithNoDataFolderCountsEveryFileAsAnError() throws Exception {
		FaChgPath chg = chgPath();
		// The folder is deleted only after chgPath opened the screen, so only the check finds it
		// missing.
		for (File f : new File(GameFileStore.baseDir + "data").listFiles()) {
			assertTrue(f.delete());
		}
		assertTrue(new File(GameFileStore.baseDir + "data").delete());
		chg.onItemClick(null, null, 0, 0);
		waitFor(chg, 102001);
		assertEquals(0, chg.fileCount);
		// No folder means nothing is counted and all three entries are errors.
		assertEquals(3, chg.errorCount);
	}

	@Test
	public void moveKeepsTheOldSaveBesideALongerOneThatStartsTheSame() throws Exception {
		byte[] save = new byte[1000];
		save[0] = 4;
		assertTrue(GameFileStore.saveSlot(true, 1, save));
		// The new place already holds a save 001: the old one with more bytes after it.
		byte[] old = java.nio.file.Files.readAllBytes(new File(GameFileStore.baseDir + "isw001.SAV").toPath());
		new File(rootB + BASE).mkdirs();
		FileOutputStream out = new FileOutputStream(rootB + BASE + "isw001.SAV");
		out.write(old);
		out.write(old);
		out.close();

		FaChgPath chg = chgPath();
		chg.onItemClick(null, null, 1, 0);
		// Position 1 is root b; yes on dialog 200001 starts the move, and the test waits for
		// dialog 102102 at its end.
		press(chg, 200001, AlertDialog.BUTTON_POSITIVE);
		waitFor(chg, 102102);
		// The existing 001 at root b is kept, so the moved save goes to slot 2 and still has first
		// byte 4.
		assertTrue(new File(rootB + BASE + "isw002.SAV").exists());
		assertEquals(4, GameFileStore.loadSaveBytes(true, 2)[0]);
	}

	@Test
	public void moveDataToSecondRootAndBack() throws Exception {
		byte[] save = new byte[1000];
		save[0] = 4;
		assertTrue(GameFileStore.saveSlot(true, 1, save));
		// note.txt sits outside data at the old place, which brings up dialog 102106 during the
		// move.
		write(GameFileStore.baseDir + "note.txt", "old copy");

		FaChgPath chg = chgPath();
		chg.onItemClick(null, null, 1, 0);
		press(chg, 200001, AlertDialog.BUTTON_POSITIVE);
		// Files left at the old place: the question, then they go.
		press(chg, 102106, AlertDialog.BUTTON_POSITIVE);
		press(chg, 102102, AlertDialog.BUTTON_POSITIVE);
		// After the move baseDir and the dlpath preference both name root b, root a's folder is
		// gone, and data and save read back.
		assertEquals(rootB + BASE, GameFileStore.baseDir);
		assertEquals(rootB, PreferenceManager.getDefaultSharedPreferences(OHActivity.appContext).getString("dlpath", null));
		assertFalse(new File(rootA + BASE).exists());
		assertArrayEquals(CONTENTS[2], GameFileStore.readFile("cc01.dat"));
		assertEquals(4, GameFileStore.loadSaveBytes(true, 1)[0]);

		chg.onItemClick(null, null, 0, 0);
		// Moving back asks with dialog 200000, and this time no leftover question comes before
		// 102102.
		press(chg, 200000, AlertDialog.BUTTON_POSITIVE);
		waitFor(chg, 102102);
		assertEquals(rootA + BASE, GameFileStore.baseDir);
		assertFalse(new File(rootB + BASE).exists());
		assertArrayEquals(CONTENTS[0], GameFileStore.readFile("aa01.dat"));
		assertEquals(4, GameFileStore.loadSaveBytes(true, 1)[0]);
		GameFileStore.fileEntries = null;
		// Rereading the list from disk after two moves still finds entry 2, cc01.dat, valid.
		assertEquals(1400000000L, init.readFileList(new ArrayList<PackFileEntry>()));
		assertTrue(GameFileStore.isEntryValid(2));
	}

	@Test
	public void backupAndRestoreOnlyForPurchasers() throws Exception {
		server = StubServer.start();
		// The server must be running and pointed at before FileAdmin is opened.
		server.point(OHActivity.appContext);
		FileAdmin admin = fileAdmin();
		admin.onItemSelected(0, 2, null);
		// Without a purchase, backup (item 2) and restore (item 3) both stop at dialog 170101 and
		// send no request.
		assertEquals(Integer.valueOf(170101), shadowOf(admin).getLastShownDialogId());
		admin.onItemSelected(0, 3, null);
		assertEquals(Integer.valueOf(170101), shadowOf(admin).getLastShownDialogId());
		assertEquals(0, server.requests.size());

		// The test's own paid purchase through the store stand-in.
		BillingStore.answerPaid(true);
		OHActivity act = Robolectric.buildActivity(OHActivity.class).setup().get();
		GameFileStore.unlockSlot(10200, act);
		// unlockSlot(10200) starts BillingStore for a result; feeding that result back to act is
		// what records the unlock checked below.
		ShadowActivity.IntentForResult buy = shadowOf(act).getNextStartedActivityForResult();
		BillingStore store = Robolectric.buildActivity(BillingStore.class, buy.intent).setup().get();
		shadowOf(act).receiveResult(buy.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		BillingStore.answerPaid(false);
		assertTrue(GameFileStore.isUnlocked(10200) >= 0);

		byte[] save = new byte[1000];
		save[0] = 2;
		// The data to back up: slot 3 in app storage (false) with first byte 2, and unlock bit 1.
		assertTrue(GameFileStore.saveSlot(false, 3, save));
		assertTrue(GameFileStore.ensureUnlockBit(1));
		admin = fileAdmin();
		// No Google account: the server knows no user.
		admin.onItemSelected(0, 2, null);
		// Backup without an account ends at dialog 170015; after one is added, restore ends at
		// 170014.
		press(admin, 170001, AlertDialog.BUTTON_POSITIVE);
		waitFor(admin, 170015);
		shadowOf(AccountManager.get(admin)).addAccount(new Account("player@example.com", "com.google"));
		admin.onItemSelected(0, 3, null);
		press(admin, 170005, AlertDialog.BUTTON_POSITIVE);
		waitFor(admin, 170014);

		// Times are in seconds; the send time stored by the backup must not be earlier than this.
		long before = System.currentTimeMillis() / 1000;
		admin.onItemSelected(0, 2, null);
		press(admin, 170001, AlertDialog.BUTTON_POSITIVE);
		waitFor(admin, 170012);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(admin).getLong("send", 0) >= before);

		// Change the save and the album bits, then restore: the uploaded ones come back.
		save[0] = 9;
		assertTrue(GameFileStore.saveSlot(false, 3, save));
		assertTrue(GameFileStore.ensureUnlockBit(0));
		assertTrue(GameFileStore.ensureUnlockBit(3));
		// removeDialog drops the backup's 170012, so waitFor sees the one the restore shows.
		admin.removeDialog(170012);
		admin.onItemSelected(0, 3, null);
		press(admin, 170005, AlertDialog.BUTTON_POSITIVE);
		waitFor(admin, 170012);
		// The restore brings back byte 2, a payload of 1, 0, 1 and the purchase unlock, undoing
		// the changes just made.
		assertEquals(2, GameFileStore.loadSaveBytes(false, 3)[0]);
		assertArrayEquals(new byte[] { 1, 0, 1 }, GameFileStore.readSystemPayload());
		assertTrue(GameFileStore.isUnlocked(10200) >= 0);
		// A received save whose name gives no slot number is not stored: the restore fails.
		assertFalse(FileAdmin.writeSaveData("isw1.SAV", before, save));
	}
}
