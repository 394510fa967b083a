/*
 * Drives the extras screens, the chapter shop with its billing answer, and bonus-code entry
 * through Robolectric, starting from a fresh temporary game store on each test. setUp fills the
 * store without the adv5 scripts and loads the item table, and `BillingStore` answers purchases as
 * paid or unpaid. Helpers tap views, advance the main looper and follow each started intent,
 * routing through `main` the way the app does. Each dialog shown is read through
 * `ShadowAlertDialog`. Tests that need the network point the app at a `StubServer` and stop it
 * afterwards.
 */
package jp.co.alnovio.isw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.alnovio.common.DownloadService;
import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.GameFileStoreTest;
import jp.co.alnovio.common.OHActivity;
import jp.co.alnovio.common.download;
import jp.co.alnovio.stub.DataSet;
import jp.co.alnovio.stub.StubServer;
import store.BillingStore;

/** Extras, album, route select, movie, trailer, the shop with its billing, bonus codes: from the title on the stand-in data set. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
	/**
	 * A new folder for each test becomes `GameFileStore.baseDir`, so files written by one test
	 * never reach the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Built on the first setUp and reused while the static holds it, so the data set is not
	 * rebuilt for every test.
	 */
	static DataSet data;
	Application app;

	@Before
	public void setUp() throws Exception {
		// `GameFileStore` keeps its state in statics, so each of these is reset before every test
		// rather than left from the last one.
		app = RuntimeEnvironment.getApplication();
		OHActivity.appContext = app;
		GameFileStore.sStrKeyText = "extras-test-key1".getBytes();
		GameFileStore.baseDir = tmp.getRoot().getPath() + "/";
		tmp.newFolder("data");
		// Writes an empty system data file, so no item starts unlocked unless a test unlocks it.
		GameFileStore.writeSystemData(null, null);
		// Posts go to the main looper, so they only run when `idle` advances it.
		GameFileStore.handler = new Handler(Looper.getMainLooper());
		// With a scale of 1.0, layout sizes come out unscaled; the extras test relies on this when
		// it expects a first row 160 px high.
		GameFileStore.screenScale = 1.0F;
		GameFileStore.fileListData = null;
		if (data == null) {
			data = DataSet.standard();
		}
		// Chapters 2-5 (adv5xx) are downloaded only once bought.
		List<String> names = new ArrayList<>(data.names());
		names.removeIf(n -> n.startsWith("adv5"));
		GameFileStoreTest.store(names, data);
		int raw = app.getResources().getIdentifier("items", "raw", app.getPackageName());
		// The group table is cleared before the item text is loaded.
		GameFileStore.group = null;
		// The `\A` delimiter makes `Scanner` return the whole raw resource as one token.
		GameFileStore.script = GameFileStore.loadItemText(new Scanner(app.getResources().openRawResource(raw), "UTF-8").useDelimiter("\\A").next(), true);
		// Every media source reports a 1000 ms duration and no preparation delay, so players
		// prepare at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Clears the latest-dialog record, so `getLatestAlertDialog` stays null until this test
		// shows a dialog; `anOwnedBundleLeavesNothingToBuy` relies on this.
		ShadowDialog.reset();
		// a finger on the screen, as on a device
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() {
		// `answerPaid` is static, so a paid answer set in one test would otherwise carry into the
		// next.
		BillingStore.answerPaid(false);
	}

	/**
	 * Advances the main looper's clock by `ms`, running every post due in that span, including
	 * delayed ones.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Sends a down at x0 and an up at x1 50 ms later, both at y 5. Equal x values make a tap;
	 * unequal ones make a horizontal swipe.
	 */
	static void touch(View v, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, 5, 0));
	}

	/** Starts the screen the app asked for last, through main as the app does, and checks its class. */
	<T extends Activity> T next(Class<T> cls) throws Exception {
		// Lets the starting screen post its start request first. The recorded intent is then taken
		// from the application, because every start here goes through it.
		idle(300);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), i);
		Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(c, i).setup().get();
		// `main` only routes to another screen, so when `main` is started and was not what the
		// caller wanted, the screen it started is followed in turn.
		if (c == main.class && cls != main.class) {
			return next(cls);
		}
		assertEquals(cls, c);
		idle(300);
		return cls.cast(a);
	}

	<T extends Activity> T start(Intent i, Class<T> cls) throws Exception {
		// The intent is started from the application context, so it carries the new-task flag
		// Android requires there.
		app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return next(cls);
	}

	/** Taps the title's menu button (index 0-9) and opens the screen it starts. */
	<T extends Activity> T fromTitle(int index, Class<T> cls) throws Exception {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		idle(300);
		// Menu button `index` has view id index + 1; for example, index 4 taps view 5.
		touch(title.findViewById(index + 1), 1, 1);
		return next(cls);
	}

	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the latest dialog exists and is still showing, so a dialog dismissed
		// earlier is never taken as the answer.
		assertTrue(d != null && d.isShowing());
		return d;
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	void click(int which) {
		// `which` is one of `AlertDialog`'s BUTTON_ constants.
		dialog().getButton(which).performClick();
		idle(100);
	}

	Intent nextIntent() {
		idle(300);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void extrasListShowsItsBannersAndOpensEachItem() throws Exception {
		Special special = fromTitle(4, Special.class);
		ListView list = special.listView;
		// The first of the four rows is a 160 px banner that opens a browser view intent; rows 1-3
		// each finish the list and open a screen.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(160, list.getChildAt(0).getHeight());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent goods = nextIntent();
		assertEquals(Intent.ACTION_VIEW, goods.getAction());
		assertEquals("http://shop.example/goods.html", goods.getDataString());

		Class<?>[] opens = { AlbumIndex.class, Voice.class, CodeInput.class };
		for (int i = 1; i <= 3; i++) {
			// Each row click finishes the list, so the list is started again for every row.
			special = start(new Intent(app, Special.class), Special.class);
			special.listView.performItemClick(special.listView.getChildAt(i), i, i);
			assertTrue(special.isFinishing());
			next(opens[i - 1].asSubclass(Activity.class));
		}
	}

	/** Picks an album group by touching its menu row; returns the first entry listed. */
	VoiceItem group(AlbumIndex album, int g) {
		// `rows[g]` is the menu row of group g; after the touch the list shows that group's
		// entries.
		touch(album.menuView.rows[g], 1, 1);
		idle(100);
		return (VoiceItem) album.listView.getAdapter().getItem(0);
	}

	@Test
	public void albumShowsLockedEntriesAsPlaceholdersAndAnUnlockedOneImageByImage() throws Exception {
		// the bits AdvRun sets on showing ev0101.jpg and ev0102.jpg (group キャラ1)
		GameFileStore.ensureUnlockBit(2);
		GameFileStore.ensureUnlockBit(3);
		AlbumIndex album = start(new Intent(app, main.class).putExtra("mode", 4), AlbumIndex.class);
		VoiceItem locked = group(album, 1);
		assertEquals("未閲覧", locked.title);
		assertArrayEquals(data.get("stmal9999.png"), locked.image);
		album.listView.performItemClick(album.listView.getChildAt(0), 0, 0);
		// A click on a locked entry leaves the image view hidden.
		assertEquals(View.INVISIBLE, album.albumImage.getVisibility());

		VoiceItem open = group(album, 0);
		assertEquals("イベント1", open.title);
		assertArrayEquals(data.get("stmal0001.png"), open.image);
		album.listView.performItemClick(album.listView.getChildAt(0), 0, 0);
		idle(500);
		assertEquals(1, album.state);
		assertEquals(View.VISIBLE, album.albumImage.getVisibility());
		assertEquals(View.VISIBLE, album.pageMarkerLayout.getVisibility());
		// With the image shown (state 1), one tap moves to page 1 and leaves the state at 1. The
		// next tap goes past the last page, back to the list in state 0.
		touch(album.albumImage, 1, 1);
		idle(500);
		assertEquals(1, album.state);
		assertEquals(1, album.selectedPage);
		assertEquals(album.selectedColor, ((TextView) album.pageMarkerLayout.getChildAt(1)).getCurrentTextColor());
		touch(album.albumImage, 1, 1);
		idle(500);
		assertEquals(0, album.state);
		assertEquals(View.INVISIBLE, album.albumImage.getVisibility());
		assertEquals(View.INVISIBLE, album.pageMarkerLayout.getVisibility());
		// Closing the viewer must leave no pending runnable of the album on its handler.
		assertFalse(album.handler.hasCallbacks(album));
	}

	@Test
	public void routeSelectStartsTheChosenCharactersChapterTwo() throws Exception {
		ImagesIndex select = start(new Intent(app, main.class).putExtra("mode", 9), ImagesIndex.class);
		// View id 2 is the route being checked; confirming sets chapter 202, finishes the screen
		// and hands off to `main` with mode 3.
		touch(select.findViewById(2), 1, 1);
		assertEquals("マティアスの章を始めます。よろしいですか？", message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(202, AdvRun.chapter);
		assertTrue(select.isFinishing());
		Intent i = nextIntent();
		assertEquals(main.class.getName(), i.getComponent().getClassName());
		assertEquals(3, i.getIntExtra("mode", 0));
	}

	@Test
	public void trailerLeadsToTheShop() throws Exception {
		Trailer trailer = start(new Intent(app, Trailer.class).putExtra("charaid", 1), Trailer.class);
		((ViewGroup) trailer.findViewById(android.R.id.content)).getChildAt(0).performClick();
		Intent i = nextIntent();
		assertEquals(PurchaseChar.class.getName(), i.getComponent().getClassName());
		assertTrue(trailer.isFinishing());
	}

	@Test
	public void movieCopiesItsFilePlaysAndATapOrBackGoesToTheNextMode() throws Exception {
		Movie movie = start(new Intent(app, main.class).putExtra("mode", 6), Movie.class);
		// The movie is copied into the activity's files directory, and the `VideoView` plays that
		// copy.
		File file = new File(movie.getFilesDir(), "movie.mp4");
		VideoView video = (VideoView) ((ViewGroup) movie.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(file.exists());
		assertEquals(file.getPath(), shadowOf(video).getVideoPath());
		touch(video, 1, 1);
		// A tap on the video deletes the copy and starts `main` with the mode from the "next"
		// extra. Started through `main` mode 6, that extra is 2.
		assertFalse(file.exists());
		assertEquals(2, nextIntent().getIntExtra("mode", 0));

		// Started directly with next 9, Back followed by a pause must hand on mode 9.
		movie = start(new Intent(app, Movie.class).putExtra("rawid", movie.getIntent().getIntExtra("rawid", 0)).putExtra("next", 9), Movie.class);
		movie.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		movie.onPause();
		assertEquals(9, nextIntent().getIntExtra("mode", 0));
	}

	// ---- the shop and its billing ----

	ViewFlipper pages;

	PurchaseChar shop() throws Exception {
		PurchaseChar shop = fromTitle(2, PurchaseChar.class);
		ViewGroup root = (ViewGroup) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0);
		// If several children were `ViewFlipper`s, the last one found would be kept.
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof ViewFlipper) pages = (ViewFlipper) root.getChildAt(i);
		}
		return shop;
	}

	/** Swipes one page on (+1) or back (-1); returns the buy button of the page shown. */
	Button swipe(PurchaseChar shop, int dir) {
		// For dir = 1, the finger goes down at x 600 and up at x 500, a 100 px leftward drag. For
		// dir = -1, it goes from 600 to 700.
		touch(pages, 600, 600 - 100 * dir);
		// `titleTexts` holds each page's buy button and `buttons` holds each page's name, both
		// indexed by the flipper's displayed child.
		return shop.titleTexts[pages.getDisplayedChild()];
	}

	/** The store stand-in answers the purchase the shop asked for; its answer comes back as the system hands it. */
	void store(PurchaseChar shop) {
		ShadowActivity s = shadowOf(shop);
		ShadowActivity.IntentForResult r = s.getNextStartedActivityForResult();
		// The shop requests the purchase with request code 10000; the same intent must also be the
		// one recorded as started.
		assertEquals(10000, r.requestCode);
		assertEquals(r.intent, shadowOf(app).getNextStartedActivity());
		Activity st = Robolectric.buildActivity(BillingStore.class, r.intent).setup().get();
		// The result `BillingStore` set while handling the intent is delivered back to the shop,
		// as the system would deliver it.
		s.receiveResult(r.intent, shadowOf(st).getResultCode(), shadowOf(st).getResultIntent());
		idle(100);
	}

	/** From the bundle page to Chapter2, then buy it and answer yes. */
	void buyChapter2(PurchaseChar shop) {
		// This must start on page 0: one swipe forward lands on page 1, which is Chapter2.
		Button buy = swipe(shop, 1);
		assertEquals("Chapter2", shop.buttons[pages.getDisplayedChild()].getText().toString());
		buy.performClick();
		assertEquals("購入しますか？", message());
		click(AlertDialog.BUTTON_POSITIVE);
		store(shop);
	}

	@Test
	public void shopPagesTurnBothWaysAndTheUnpaidStoreUnlocksNothing() throws Exception {
		PurchaseChar shop = shop();
		Button buy = shop.titleTexts[0];
		assertEquals("購入", buy.getText().toString());
		assertTrue(buy.isClickable());
		buy = swipe(shop, 1);
		buy = swipe(shop, 1);
		assertEquals("Chapter3", shop.buttons[pages.getDisplayedChild()].getText().toString());
		assertEquals("購入できません", buy.getText().toString());
		assertFalse(buy.isClickable());
		swipe(shop, -1);
		// Three steps back from page 2 wrap around past page 0 to the last page, Chapter5. One
		// step forward then returns to page 0, where `buyChapter2` expects to start.
		swipe(shop, -1);
		swipe(shop, -1);
		assertEquals("Chapter5", shop.buttons[pages.getDisplayedChild()].getText().toString());
		swipe(shop, 1);

		buyChapter2(shop);
		// `isUnlocked` gives -1 for Chapter2 here: an unpaid answer unlocks nothing and starts no
		// screen. A paid answer gives 0, and a finished download gives 1.
		assertEquals(-1, GameFileStore.isUnlocked(10200));
		assertNull(nextIntent());
		assertFalse(shop.isFinishing());
	}

	@Test
	public void aPaidAnswerUnlocksTheChapterAndItsDownloadFetchesItsPartScriptsOnly() throws Exception {
		// the stand-in holds every part script; the free files are in place already
		DataSet parts = new DataSet();
		for (String n : data.names()) {
			// The server holds only part scripts outside adv00; the local store already has the
			// rest.
			if (n.startsWith("adv") && !n.startsWith("adv00")) parts.put(n, data.get(n));
		}
		// Port 0 lets the server choose a free port, and `point` directs the app to it.
		StubServer server = StubServer.start(parts, 0);
		server.point(app);
		BillingStore.answerPaid(true);
		PurchaseChar shop = shop();
		buyChapter2(shop);
		assertEquals(0, GameFileStore.isUnlocked(10200));
		end end = next(end.class);
		assertEquals(1, end.getIntent().getIntExtra("mode", 0));
		assertEquals("ご購入ありがとうございました。", message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(end.isFinishing());

		// Calling `onResume` again makes the shop relabel its buttons from the new unlock state.
		shop.onResume();
		assertEquals("購入済み", shop.titleTexts[pages.getDisplayedChild()].getText().toString());
		// with a chapter owned the bundle can no longer be bought, and the next chapter can
		assertEquals("購入できません", swipe(shop, -1).getText().toString());
		swipe(shop, 1);
		assertEquals("購入", swipe(shop, 1).getText().toString());
		assertEquals("購入できません", swipe(shop, 1).getText().toString());
		shop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(message().startsWith("購入したシナリオのダウンロードを行いますか？"));
		click(AlertDialog.BUTTON_POSITIVE);
		// the card's id, as init wrote it on the first start
		String id = "0123456789abcdef0123456789abcdef";
		// The download needs the card id file and `GameFileStore.sdId` to hold the same id.
		java.nio.file.Files.write(new File(GameFileStore.baseDir + "data/disk.id").toPath(), id.getBytes());
		GameFileStore.sdId = id;
		next(download.class);
		// Runs the service that the download screen started, by hand, since Robolectric does not
		// start services on its own.
		Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The download runs off the test thread, so the test polls every 20 ms for up to 500
		// rounds (about 10 s) until Chapter2 reads as fully unlocked.
		for (int n = 0; n < 500 && GameFileStore.isUnlocked(10200) != 1; n++) {
			Thread.sleep(20);
		}
		server.stop();
		List<String> fetched = new ArrayList<>();
		for (String r : server.requests) {
			// Keeps the `fn` value of each download request: "a?mode=dl&fn=x.CSR&k=1" yields
			// "x.CSR".
			if (r.contains("mode=dl")) fetched.add(r.replaceAll(".*fn=([^&]*).*", "$1"));
		}
		assertEquals("[adv102.CSR, adv202.CSR, adv302.CSR, adv402.CSR, adv502.CSR]", fetched.toString());
	}

	@Test
	public void anOwnedBundleLeavesNothingToBuy() throws Exception {
		// Unlocking id 10900 marks the bundle as owned, so every chapter page after it is
		// unbuyable.
		GameFileStore.unlockIds(new int[] { 10900 });
		PurchaseChar shop = shop();
		assertEquals("購入済み", shop.titleTexts[0].getText().toString());
		for (int i = 1; i < 5; i++) {
			Button buy = swipe(shop, 1);
			assertEquals("購入できません", buy.getText().toString());
			buy.performClick();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	// ---- bonus codes ----

	static String send(CodeInput input, String code) throws Exception {
		((EditText) input.findViewById(3)).setText(code);
		// View id 3 is the code field and view 4 is the send button.
		input.findViewById(4).performClick();
		// The code is checked on another thread, so each round runs 10 ms of looper time and then
		// sleeps 20 ms of real time, up to 300 rounds (about 9 s). The loop returns the first
		// showing message other than the "querying" one.
		for (int n = 0; n < 300; n++) {
			idle(10);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			String m = d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : "";
			if (m.length() > 0 && !m.equals("特典コード照会中...")) {
				// The dialog is dismissed so the next `send` cannot read this answer again.
				d.dismiss();
				return m;
			}
			Thread.sleep(20);
		}
		fail("no answer");
		return null;
	}

	@Test
	public void bonusCodesAreCheckedDownloadedAndUnlockedOnce() throws Exception {
		StubServer server = StubServer.start(data, 0);
		server.point(app);
		try {
			Special special = fromTitle(4, Special.class);
			special.listView.performItemClick(special.listView.getChildAt(3), 3, 3);
			CodeInput input = next(CodeInput.class);
			assertEquals("正しいコードを入力して下さい。", send(input, "ISW01"));
			// "ISW01" is rejected before any item query reaches the server.
			assertEquals(0, server.count("mode=item"));
			assertEquals("正しいコードを入力して下さい。", send(input, "NOSUCH99"));
			assertEquals("入力されたコードは期限切れです。", send(input, "ISWOLD01"));
			assertEquals(-1, GameFileStore.isUnlocked(40700));
			assertEquals("取得できました。", send(input, "ISWBONUS"));
			assertEquals(1, GameFileStore.isUnlocked(40700));
			assertArrayEquals(data.get("vc00040700.ogg"), GameFileStore.readFile("vc00040700.ogg"));
			assertEquals("既に取得済みです。", send(input, "ISWBONUS"));
			// The second "ISWBONUS" reports that it was already got and downloads nothing, so the
			// voice file was fetched only once.
			assertEquals(1, server.count("mode=dl"));
			// a voice whose name sorts before every listed one
			List<String> later = new ArrayList<>(data.names());
			// Keeps only the names that sort at or after "vc00040105.ogg", so the voice fetched by
			// "ISWVOICE" comes before every stored name.
			later.removeIf(n -> n.compareTo("vc00040105.ogg") < 0);
			GameFileStoreTest.store(later, data);
			assertEquals("取得できました。", send(input, "ISWVOICE"));
			assertArrayEquals(data.get("vc00040105.ogg"), GameFileStore.readFile("vc00040105.ogg"));
			// The first stored file must still read back unchanged after the new voice is added.
			assertArrayEquals(data.get(later.get(0)), GameFileStore.readFile(later.get(0)));
			// an error page instead of an answer
			server.on("item", (q, body) -> "<html>Service Unavailable</html>".getBytes());
			assertEquals("サーバーに接続できませんでした。", send(input, "ISWBONUS"));
			// the screen is collected before the answer comes
			ItemDownloadTask task = new ItemDownloadTask(input);
			// With the screen reference cleared before the task runs, the task returns -6 and the
			// screen stays usable.
			task.inputRef.clear();
			task.execute(new String[] {"ISW01"});
			assertEquals(-6, task.get());
			idle(100);
			ArrayList<View> title = new ArrayList<>();
			input.getWindow().getDecorView().findViewsWithText(title, "ﾀｲﾄﾙ", View.FIND_VIEWS_WITH_TEXT);
			// The button labelled "ﾀｲﾄﾙ" closes the code screen.
			title.get(0).performClick();
			assertTrue(input.isFinishing());
		} finally {
			server.stop();
		}
	}
}
