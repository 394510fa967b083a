/*
 * Drives the app's start-up under Robolectric against a StubServer that each test starts and
 * points the app at, after clearing the static GameFileStore and DownloadService state a new
 * process would not hold. start launches init, and drive then steps the main looper, the queued
 * services and the queued activities until a chosen screen opens or an alert dialog shows. The
 * path list records every activity reached, so a test can compare the exact order of screens. The
 * remaining tests call DownloadService, InstReceiver and ErrorDialogTask directly and read the
 * notification or dialog they leave behind.
 */
package jp.co.alnovio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.alnovio.isw.Movie;
import jp.co.alnovio.isw.PackFileEntry;
import jp.co.alnovio.isw.TitleActivity;
import jp.co.alnovio.stub.DataSet;
import jp.co.alnovio.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Start-up to the title: init, the download from the stand-in, SelectPath, the version check, the install receiver */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Application app;
	/**
	 * Some tests stop this server and store a new one here; tearDown stops whichever one the field
	 * holds last, and each replacement must call point again.
	 */
	StubServer server;
	/** Simple names of the screens reached, in order */
	final List<String> path = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Code that checks the external storage state then sees it as mounted, in every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Statics outlive a test in the same JVM, so they are cleared before each one; the sdId
		// and current activity are cleared beside them.
		newProcess();
		GameFileStore.sdId = null;
		OHActivity.setCurrentActivity(null);
		server = StubServer.start();
		server.point(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What a new process would not hold */
	static void newProcess() {
		// The chained assignment sets all three paths to null in one statement.
		GameFileStore.baseDir = GameFileStore.downloadPath = GameFileStore.storageRoot = null;
		GameFileStore.fileEntries = null;
		GameFileStore.dataVersion = 0;
		DownloadService.inSecondPass = false;
		DownloadService.connectState = 0;
	}

	/**
	 * Runs the app as the host does: lets the clock and the main looper run, starts the services and
	 * activities it asks for, ends the movie, until the screen `until` opens or a dialog shows.
	 */
	Activity drive(Class<?> until) throws Exception {
		// 600 rounds of 200 ms give at most 120 s of looper time before the test fails with the
		// path reached so far.
		for (int n = 0; n < 600; n++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// One queued service intent per round; each gets a newly built DownloadService with
			// create and startCommand(0, 1).
			Intent s = shadowOf(app).getNextStartedService();
			if (s != null) {
				Robolectric.buildService(DownloadService.class, s).create().startCommand(0, 1);
			}
			Intent i = shadowOf(app).getNextStartedActivity();
			if (i != null) {
				// setup runs create, start and resume, and passing the intent lets the screen read
				// its extras.
				Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
				path.add(a.getClass().getSimpleName());
				if (a.getClass() == until) {
					return a;
				}
				// A Movie only moves on once onCompletion is called, so the loop ends it unless it
				// is already finishing.
				if (a instanceof Movie && !a.isFinishing()) {
					((Movie) a).onCompletion(null);
				}
			} else if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
				return null;
			} else {
				// idleFor advances only the looper's clock, so this real pause gives work on other
				// threads time to progress.
				Thread.sleep(10);
			}
		}
		fail("stuck after " + path);
		// Never reached after fail, but the method still needs a return.
		return null;
	}

	Activity start(Class<?> until) throws Exception {
		path.clear();
		// Resetting dialogs keeps one left by an earlier start from counting as showing in this
		// run.
		ShadowDialog.reset();
		// Each call removes one queued service intent, so the empty loop drains those left by
		// earlier runs before init starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		Robolectric.buildActivity(init.class).setup();
		return drive(until);
	}

	static String shownText() {
		// Reads the message of the latest alert dialog, so it assumes one has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// The button's listener may post work, and idling runs it before the test looks at the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void freshStartDownloadsThenSecondStartGoesStraightToTheTitle() throws Exception {
		// What the title reads; the rest of the data set would only lengthen the run. nameban.txt
		// makes an n group, fetched first, before the st group that ends the list.
		for (String name : new ArrayList<String>(server.data.names())) {
			// Keeps only names starting with stmb, stmc, stmup or bgm, plus nameban.txt;
			// everything else is dropped from the server's data.
			if (!name.matches("stm(b|c|up).*|bgm.*|nameban.txt")) {
				server.data.remove(name);
			}
		}
		assertNotNull(start(TitleActivity.class));
		assertEquals("[main, download, main, Movie, main, TitleActivity]", path.toString());
		int downloads = server.count("mode=dl");
		// Every file left in the data set is requested exactly once, counted by requests carrying
		// mode=dl.
		assertEquals(server.data.names().size(), downloads);

		// A second start with the files kept on disk skips the download screen and makes no new
		// download request.
		newProcess();
		assertNotNull(start(TitleActivity.class));
		assertEquals("[main, Movie, main, TitleActivity]", path.toString());
		assertEquals(downloads, server.count("mode=dl"));
	}

	@Test
	public void versionCheckOffersNewDataAndReportsAMissingServer() throws Exception {
		server.stop();
		server = StubServer.start(new DataSet().png("stmbt001.png", 20, 8, 0x3060c0), 0);
		server.point(app);
		// The first start runs through the download and stops once the Movie opens.
		start(Movie.class);
		// A higher server version makes the next start show the offer of new data; its positive
		// button leads to the download screen.
		server.version++;
		assertNull(start(null));
		assertTrue(shownText().startsWith("最新版のゲームデータ"));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("download", drive(download.class).getClass().getSimpleName());

		// With the server stopped, the same version check ends in the connection failure message.
		server.stop();
		assertNull(start(null));
		assertEquals("サーバーに接続できませんでした。", shownText());
	}

	@Test
	public void withoutTheServerTheDownloadEndsInItsNetworkError() throws Exception {
		server.stop();
		assertNull(start(null));
		assertEquals("[main, download]", path.toString());
		assertTrue(shownText().startsWith("ネット接続できません。"));
		click(AlertDialog.BUTTON_POSITIVE);
		// The positive button of the network error finishes the download screen that is current.
		assertTrue(((download) OHActivity.getCurrentActivity()).isFinishing());
	}

	@Test
	public void cleanupFreesAGroupOfTwoAndKeepsTheNextGroup() throws Exception {
		init.applyAppSettings(app);
		GameFileStore.baseDir = app.getFilesDir().getPath() + "/";
		// Three files are stored through the real writer; their entries are then rewired so that
		// two of them share one group.
		GameFileStoreTest.store(new String[] { "aa01.dat", "bb01.dat", "cc01.dat" }, new byte[][] { "one".getBytes(), "two".getBytes(), "three".getBytes() });
		// aa01 and bb01 share group 7, whose one file opens for both; cc01 is alone in group 9.
		PackFileEntry[] e = GameFileStore.fileEntries;
		// aa01's stored file is renamed to the group number, 7, and bb01 takes its key and flags
		// so both entries read that same file.
		assertTrue(new File(GameFileStore.baseDir + "data/aa01.dat").renameTo(new File(GameFileStore.baseDir + "data/7")));
		e[1].key = e[0].key;
		e[1].flags = e[0].flags;
		e[0].pageIndex = e[1].pageIndex = 7;
		e[2].pageIndex = 9;
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		// Group ids 7, 7, 9: after cleanup only 9 remains, the pageIndex values of both group-7
		// entries add up to 0, and cc01 keeps 9.
		service.groupIds = new ArrayList<Integer>(Arrays.asList(7, 7, 9));
		DownloadService.cleanupEntries(service);
		assertEquals(Arrays.asList(9), service.groupIds);
		assertEquals(0, e[0].pageIndex + e[1].pageIndex);
		assertEquals(9, e[2].pageIndex);
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> env() throws Exception {
		Map<String, String> env = System.getenv();
		// System.getenv returns an unmodifiable view; reflection reaches its inner map m so the
		// test can add a variable for this JVM.
		Field f = env.getClass().getDeclaredField("m");
		f.setAccessible(true);
		return (Map<String, String>) f.get(env);
	}

	@Test
	public void twoStoragesAndNoSavedPathAskWhereToSave() throws Exception {
		// An extSdCard directory holding LOST.DIR under the cache dir is given as
		// SECONDARY_STORAGE, so two storages are offered.
		File second = new File(app.getCacheDir(), "extSdCard");
		new File(second, "LOST.DIR").mkdirs();
		env().put("SECONDARY_STORAGE", second.getPath());
		try {
			ActivityController<init> first = Robolectric.buildActivity(init.class).setup();
			SelectPath select = (SelectPath) drive(SelectPath.class);
			// The content view's first child is a LinearLayout, and its second child is the list
			// of storages.
			ListView list = (ListView) ((LinearLayout) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
			// Position 1 picks the second entry; once confirmed, the SelectPath screen finishes
			// and dlpath holds the second path.
			list.performItemClick(null, 1, 1);
			click(AlertDialog.BUTTON_POSITIVE);
			assertTrue(select.isFinishing());
			assertEquals(second.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("dlpath", null));

			// Bringing init back to the front continues the start-up into the download, which
			// writes disk.id under the chosen storage.
			first.pause().stop().restart().resume();
			assertEquals("download", drive(download.class).getClass().getSimpleName());
			assertTrue(new File(second, "jp.co.alnovio.isw/data/disk.id").exists());
		} finally {
			// The environment belongs to the whole JVM, so the variable is removed even if the
			// test fails.
			env().remove("SECONDARY_STORAGE");
		}
	}

	@Test
	public void installReceiverReportsACardOtherThanTheDownloadOne() throws Exception {
		// The saved sdid and the disk.id written on external storage hold two different
		// 32-character ids.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sdid", "11111111111111111111111111111111").commit();
		File data = new File(Environment.getExternalStorageDirectory(), "jp.co.alnovio.isw/data");
		data.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(data, "disk.id"));
		out.write("22222222222222222222222222222222".getBytes());
		out.close();
		// A package-replaced broadcast for this app makes the receiver compare the two ids and
		// post notification 1.
		new InstReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("SDカードエラー", shadowOf(nm).getNotification(1).tickerText.toString());
	}

	@Test
	public void withNoScreenTheDownloadReportsInTheNotice() {
		init.applyAppSettings(app);
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A negative code and then a positive code post notification 1 twice, each time with its
		// own ticker text.
		service.showNotification(-20004);
		assertEquals("ネット接続エラー", shadowOf(nm).getNotification(1).tickerText.toString());
		service.showNotification(10002);
		assertEquals("ダウンロード完了", shadowOf(nm).getNotification(1).tickerText.toString());
		// The completion notice must not carry FLAG_ONGOING_EVENT, so it can be cleared like any
		// other notification.
		assertEquals(0, shadowOf(nm).getNotification(1).flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void aSecondDownloadErrorShowsItsOwnText() throws Exception {
		download screen = Robolectric.buildActivity(download.class).create().get();
		// ErrorDialogTask is run directly on a download screen that is only created, with no
		// callback given.
		new ErrorDialogTask(null, -20008, screen).run();
		// The negative button of error -20008 opens a second dialog with its own text.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shownText().startsWith("ダウンロード済みのファイル一覧を破棄"));
		// Closing that dialog leaves error -20007's dialog as the only one showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		new ErrorDialogTask(null, -20007, screen).run();
		assertTrue(shownText().startsWith("ファイルの読み出し照合"));
	}
}
