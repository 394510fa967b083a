/*
 * Exercises the title, new game, continue, the save/load/delete screen, settings and the voice
 * list on a temporary store that holds every data file. setUp resets the preferences,
 * `GameFileStore` statics and `AdvRun` state, so each test starts from a zeroed save with all
 * sound on. Helpers tap views and advance the looper 300 ms, read the id of the last dialog shown,
 * and follow started intents. Saves are built by `save()` through `AdvRun`'s own save format.
 * `played()` recovers which sounds reached a player from the copies the players open.
 */
package jp.co.alnovio.isw;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.alnovio.common.FileAdmin;
import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.GameFileStoreTest;
import jp.co.alnovio.common.init;
import jp.co.alnovio.stub.DataSet;
import jp.co.alnovio.stub.StubServer;

/** Title, new game, continue, save/load/delete, settings and the voice list on the stand-in data set. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	static DataSet data;
	Application app;
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Loads the app's preference values into the game's settings before every test.
		init.applyAppSettings(app);
		GameFileStore.handler = new Handler(Looper.getMainLooper());
		GameFileStore.baseDir = tmp.getRoot().getPath() + "/";
		tmp.newFolder("data");
		GameFileStore.writeSystemData(null, null);
		GameFileStore.sSound = null;
		if (data == null) {
			data = DataSet.standard();
		}
		List<String> names = new ArrayList<>(data.names());
		// Unlike `ExtrasTest`, every file is stored, including the chapter scripts.
		GameFileStoreTest.store(names, data);
		GameFileStore.script = GameFileStore.loadItemText(new Scanner(app.getResources().openRawResource(R.raw.items), "UTF-8").useDelimiter("\\A").next(), true);
		GameFileStore.group = null;
		// the screens are tapped: the window is in touch mode, as on a phone
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AdvRun.mode = 0;
		AdvRun.voiceEnabled = AdvRun.seEnabled = AdvRun.bgmEnabled = true;
		// Loads an all-zero save of the length `loadSaveData` accepts, so no chapter or name
		// carries over from an earlier test.
		assertTrue(AdvRun.loadSaveData(new byte[897]));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static void touch(View v) {
		// Both events carry time 0 and point (1, 1); the idle that follows runs whatever the tap
		// posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_UP, 1, 1, 0));
		idle();
	}

	static int shown(Activity a) {
		// Robolectric records dialogs shown through `showDialog`, so this gives the id of the
		// latest one.
		return shadowOf(a).getLastShownDialogId();
	}

	static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	void assertStarted(Class<?> screen) {
		assertEquals(screen.getName(), next().getComponent().getClassName());
	}

	/** Names of the sounds handed to a player so far (read from the copies the players open). */
	Set<String> played() throws Exception {
		Set<String> s = new HashSet<>();
		// Each player's copy is named like "vc0.ogg" and holds the source name in bytes 4 to 17,
		// padded; `trim` drops the padding.
		for (File f : app.getFilesDir().listFiles()) {
			if (f.getName().matches("(vc|se|bgm)\\d+\\.ogg")) {
				s.add(new String(Files.readAllBytes(f.toPath()), 4, 14, StandardCharsets.US_ASCII).trim());
			}
		}
		return s;
	}

	/**
	 * Walks the view tree depth-first, parents before children, so `get(0)` is the first match in
	 * layout order.
	 */
	static <T extends View> List<T> find(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, out);
		}
		return out;
	}

	static <T extends View> List<T> find(Activity a, Class<T> type) {
		return find(a.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	/** A save whose first bytes say the chapter, as AdvRun writes it. */
	static byte[] save(int chapter) {
		// The chapter is stored little-endian in bytes 0 and 1. For example, 302 gives b[0] = 46
		// and b[1] = 1. The rebuilt save also becomes `AdvRun`'s current state.
		byte[] b = new byte[897];
		b[0] = (byte) chapter;
		b[1] = (byte) (chapter >> 8);
		assertTrue(AdvRun.loadSaveData(b));
		return AdvRun.buildSaveData();
	}

	/** Flips a bit of the stored cipher's IV: the save still decrypts, but its checksum fails. */
	static void breakSave(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		// XOR with 1 toggles the lowest bit, so breaking the same file twice restores it.
		b[0] ^= 1;
		Files.write(f.toPath(), b);
	}

	@Test
	public void titleShowsItsButtonsPlaysMusicAndAGreetingAndEachButtonOpensItsScreen() throws Exception {
		// Only id 40100 is unlocked, and the title plays its voice as the greeting.
		GameFileStore.writeSystemData(new int[] {40100}, null);
		ActivityController<TitleActivity> c = Robolectric.buildActivity(TitleActivity.class).setup();
		TitleActivity t = c.get();
		for (View b : t.buttonViews) {
			// each with room on the landscape screen
			assertTrue(b.isShown() && b.getWidth() > 0);
		}
		assertEquals("bgm01.ogg", GameFileStore.currentBgm);
		assertTrue(played().contains("vc00040100.ogg"));

		Class<?>[] screens = {NewGameActivity.class, null, PurchaseChar.class, Option.class, Special.class};
		Object[] links = {TitleActivity.howToPlayUri, TitleActivity.moreGamesUri, TitleActivity.tweetUri, TitleActivity.homeUri};
		// Buttons 0-4 open screens; button 1 has no save to continue and is handled separately.
		// Buttons 5-8 open `links[i - 5]` as view intents.
		for (int i = 0; i < 9; i++) {
			touch(t.buttonViews[i]);
			if (i == 1) {
				// no save yet: continue is blocked, and the title takes taps again
				assertEquals(109004, shown(t));
				assertNull(next());
				assertTrue(t.inputEnabled);
				continue;
			}
			Intent in = next();
			if (i < 5) {
				assertEquals(screens[i].getName(), in.getComponent().getClassName());
			} else {
				assertEquals(Intent.ACTION_VIEW, in.getAction());
				assertEquals(links[i - 5], in.getData());
			}
			// Only the settings button (3) sets `AdvRun.mode` to 40. Each button blocks further
			// taps until the pause/resume below re-enables them.
			assertEquals(i == 3 ? 40 : 0, AdvRun.mode);
			assertFalse(t.inputEnabled);
			c.pause().resume();
		}
		touch(t.buttonViews[9]);
		// Button 9 asks first: No starts nothing and re-enables taps, and Yes opens the contact
		// link.
		assertEquals(105004, shown(t));
		answer(BUTTON_NEGATIVE);
		assertNull(next());
		assertTrue(t.inputEnabled);
		touch(t.buttonViews[9]);
		answer(BUTTON_POSITIVE);
		assertEquals(TitleActivity.contactUri, next().getData());

		c.pause().resume();
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(t.isFinishing());
	}

	@Test
	public void newGameChecksTheNameThenStartsThePrologueOrChapterOne() throws Exception {
		NewGameActivity n = Robolectric.buildActivity(NewGameActivity.class).setup().get();
		List<ImageButton> buttons = find(n, ImageButton.class);
		assertFalse(buttons.get(1).isShown());
		// Each name is tried in turn and paired with the dialog id expected for it. For 106003,
		// the field is also cleared.
		String[] names = {"", "ばか", "ab", "まぬけ", "アイウエオカ"};
		int[] dialogs = {106002, 106003, 106002, 106003, 106005};
		for (int i = 0; i < names.length; i++) {
			n.nameField[1].setText(names[i]);
			touch(buttons.get(0));
			assertEquals(names[i], dialogs[i], shown(n));
			if (dialogs[i] == 106003) {
				assertEquals("", n.nameField[1].getText().toString());
			}
		}
		answer(BUTTON_POSITIVE);
		assertEquals(106006, shown(n));
		// The six-character name is cut to its first five characters, "アイウエオ", and that is what is
		// shown and stored as "cname".
		assertEquals("アイウエオ", AdvRun.heroineName);
		answer(BUTTON_POSITIVE);
		assertEquals("アイウエオ", prefs.getString("cname", null));
		Intent in = next();
		assertEquals(main.class.getName(), in.getComponent().getClassName());
		assertEquals(3, in.getIntExtra("mode", 0));
		assertEquals(0, AdvRun.chapter);

		// once the prologue is done, the second button starts chapter 1 under the stored name
		prefs.edit().putBoolean("prologue", true).commit();
		n = Robolectric.buildActivity(NewGameActivity.class).setup().get();
		assertEquals("アイウエオ", n.nameField[1].getText().toString());
		touch(find(n, ImageButton.class).get(1));
		answer(BUTTON_POSITIVE);
		assertStarted(main.class);
		assertEquals(1, AdvRun.chapter);
	}

	@Test
	public void continueResumesTheAutosaveOrReportsAMissingOrBrokenOne() throws Exception {
		// Section 1 shows the continue options; with no autosave, option 0 reports dialog 105001.
		TextLinkIndex.section = 1;
		TextLinkIndex k = Robolectric.buildActivity(TextLinkIndex.class).setup().get();
		idle();
		k.optionViews[0].performClick();
		assertEquals(105001, shown(k));

		GameFileStore.saveSlot(false, 0, save(5));
		// A damaged autosave gives 105002 on continue, and option 1 with no slot saves gives
		// 105001.
		breakSave(app.getFileStreamPath("isw000.SAV"));
		k.optionViews[0].performClick();
		assertEquals(105002, shown(k));
		k.optionViews[1].performClick();
		assertEquals(105001, shown(k));

		GameFileStore.saveSlot(false, 0, save(5));
		// `save(0)` resets `AdvRun`'s chapter, so the chapter 5 seen later can only come from the
		// autosave.
		save(0);
		// with a save, the title's continue opens this screen
		TitleActivity t = Robolectric.buildActivity(TitleActivity.class).setup().get();
		touch(t.buttonViews[1]);
		assertStarted(TextLinkIndex.class);
		k.optionViews[0].performClick();
		Intent in = next();
		assertEquals(main.class.getName(), in.getComponent().getClassName());
		assertEquals(3, in.getIntExtra("mode", 0));
		assertEquals(5, AdvRun.chapter);

		// Once a slot save exists, option 1 opens the save screen in page mode 2.
		GameFileStore.saveSlot(true, 3, save(0));
		k = Robolectric.buildActivity(TextLinkIndex.class).setup().get();
		idle();
		k.optionViews[1].performClick();
		assertStarted(SaveDataManager.class);
		assertEquals(2, SaveDataManager.pageMode);
	}

	@Test
	public void savesToANewSlotAndOverAnOldOneInBothStorages() throws Exception {
		// Mode 7 lets the settings screen offer saving (view 15), which opens the save screen in
		// page mode 1.
		AdvRun.mode = 7;
		Option o = Robolectric.buildActivity(Option.class).setup().get();
		o.findViewById(15).performClick();
		Intent in = next();
		assertEquals(1, SaveDataManager.pageMode);
		SaveDataManager s = Robolectric.buildActivity(SaveDataManager.class, in).setup().get();
		assertEquals(View.GONE, s.rowLayouts[1].getVisibility());
		// storage switch before any tab is chosen, and back
		shadowOf(s).clickMenuItem(1);
		assertFalse(s.useSdcard);
		shadowOf(s).clickMenuItem(1);

		touch(s.rowLayouts[0]);
		assertEquals(View.VISIBLE, s.listView.getVisibility());
		assertEquals("新規セーブデータ", ((SaveRowView) s.adapter.getView(0, null, s.listView)).chapterView.getText().toString());
		// Sets the current state to chapter 302, which the row then shows as "Chapter2" plus a
		// name, so the chapter's hundreds digit picks the label.
		save(302);
		// Position 0 is the "new save" row (dialog 108002); position 1 is the existing save, which
		// asks before overwriting (108001).
		s.listView.performItemClick(null, 0, 0);
		assertEquals(108002, shown(s));
		answer(BUTTON_POSITIVE);
		assertTrue(new File(GameFileStore.baseDir + "isw001.SAV").exists());
		assertEquals(2, s.items.size());
		SaveRowView row = (SaveRowView) s.adapter.getView(1, null, s.listView);
		assertEquals("Chapter2 マティアス", row.chapterView.getText().toString());

		save(1);
		s.listView.performItemClick(null, 1, 1);
		assertEquals(108001, shown(s));
		answer(BUTTON_POSITIVE);
		assertEquals(1, GameFileStore.listSaveFiles()[0].chapter);

		// The switch moves to the other storage, where saves go to app files as "isw002.SAV" and
		// the "savenum" and "sdcard" prefs follow.
		shadowOf(s).clickMenuItem(1);
		assertEquals(1, s.items.size());
		s.listView.performItemClick(null, 0, 0);
		answer(BUTTON_POSITIVE);
		assertTrue(app.getFileStreamPath("isw002.SAV").exists());
		assertEquals(2, prefs.getInt("savenum", 0));
		assertFalse(prefs.getBoolean("sdcard", true));

		// an unreadable thumbnail is reported on the save screen, which closes with it
		new File(GameFileStore.baseDir + "data/" + GameFileStore.toBackupName("stmic001.png")).delete();
		s.adapter.getView(1, null, s.listView);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().startsWith("画像が読み込めません。"));
		error.dismiss();
		idle();
		assertTrue(s.isFinishing());
	}

	@Test
	public void loadsAndDeletesWithTheMissingAndBrokenSaveDialogs() throws Exception {
		for (int n = 1; n <= 3; n++) {
			// Slot n gets chapter n + 4 and time n × 10⁹, so slot 3 is the newest and sorts first.
			GameFileStore.saveSlotWithTime(true, n, save(n + 4), n * 1000000000L);
		}
		SaveDataManager.pageMode = 2;
		SaveDataManager s = Robolectric.buildActivity(SaveDataManager.class).setup().get();
		assertEquals(View.GONE, s.rowLayouts[0].getVisibility());
		touch(s.rowLayouts[1]);
		// newest first: slots 3, 2, 1
		assertEquals(3, s.items.size());
		GameFileStore.deleteSave(true, 1);
		// Position 2 is slot 1, now deleted (108005). Position 1 is slot 2, now broken (108006).
		// Position 0 is slot 3, which loads chapter 3 + 4 = 7.
		s.listView.performItemClick(null, 2, 2);
		assertEquals(108005, shown(s));
		breakSave(new File(GameFileStore.baseDir + "isw002.SAV"));
		s.listView.performItemClick(null, 1, 1);
		assertEquals(108006, shown(s));
		s.listView.performItemClick(null, 0, 0);
		assertStarted(main.class);
		assertEquals(7, AdvRun.chapter);
		assertTrue(s.isFinishing());

		s = Robolectric.buildActivity(SaveDataManager.class).setup().get();
		// The third tab is delete mode; confirming removes "isw003.SAV" and empties the list.
		touch(s.rowLayouts[2]);
		assertEquals(1, s.items.size());
		s.listView.performItemClick(null, 0, 0);
		assertEquals(108003, shown(s));
		answer(BUTTON_POSITIVE);
		assertFalse(new File(GameFileStore.baseDir + "isw003.SAV").exists());
		assertEquals(0, s.items.size());
		// Back first leaves the mode, then the close button leaves the screen
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(s.isFinishing());
		assertEquals(View.INVISIBLE, s.listView.getVisibility());
		Button close = find(s, Button.class).get(0);
		assertEquals("ﾀｲﾄﾙ", close.getText().toString());
		close.performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void settingsRowsChangeTheirPrefsAndTheButtonsDoWhatTheySay() throws Exception {
		AdvRun.mode = 40;
		Option o = Robolectric.buildActivity(Option.class).setup().get();
		// Each pair is {row, choice}: rows 0-2 turn voice, sound and music off. Rows 3-5 set skip
		// 2, text speed 400 and autosave 0, in memory and in prefs alike.
		int[][] picks = {{0, 1}, {1, 1}, {2, 1}, {3, 0}, {4, 0}, {5, 0}};
		for (int[] p : picks) {
			o.radioButtons[p[0]][p[1]].performClick();
		}
		assertFalse(AdvRun.voiceEnabled || AdvRun.seEnabled || AdvRun.bgmEnabled);
		assertFalse(prefs.getBoolean("voice", true) || prefs.getBoolean("sound", true) || prefs.getBoolean("music", true));
		assertEquals(2, AdvRun.skipMode);
		assertEquals(2, prefs.getInt("talkskip", 0));
		assertEquals(400, AdvRun.textSpeed);
		assertEquals(400, prefs.getInt("talkspeed", 0));
		assertEquals(0, AdvRun.autoSave);
		assertEquals(0, prefs.getInt("autosave", 1));
		// Choice 3 of row 4 sets text speed 0.
		o.radioButtons[4][3].performClick();
		assertEquals(0, AdvRun.textSpeed);
		for (int r = 0; r < 3; r++) {
			o.radioButtons[r][0].performClick();
		}
		assertTrue(AdvRun.voiceEnabled && prefs.getBoolean("music", false));
		// Turning each row back on plays a sample, so the voice, sound-effect and music files all
		// reach a player.
		assertTrue(played().containsAll(Arrays.asList("vc00000047.ogg", "se099.ogg", "bgm01.ogg")));

		// from the title: no save and no return to the title; file admin opens
		assertFalse(o.findViewById(15).isClickable() || o.findViewById(17).isClickable());
		o.findViewById(16).performClick();
		assertStarted(FileAdmin.class);

		AdvRun.mode = 7;
		// From a game (mode 7), view 14 closes with RESULT_CANCELED, while 17 and 18 close with
		// RESULT_OK; file admin (16) cannot be clicked there.
		int[] codes = {14, 17, 18};
		for (int code : codes) {
			ActivityController<Option> c = Robolectric.buildActivity(Option.class).setup();
			assertFalse(c.get().findViewById(16).isClickable());
			c.get().findViewById(code).performClick();
			assertTrue(c.get().isFinishing());
			assertEquals(code == 14 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		}
	}

	@Test
	public void aBonusCodesVoiceIsListedAndPlaysItsFile() throws Exception {
		// 40106 is unlocked without its voice file, so only 40105 arrives through the code.
		GameFileStore.writeSystemData(new int[] {40106}, null);
		StubServer server = StubServer.start(data, 0);
		server.point(app);
		try {
			// title → extras → code input
			touch(Robolectric.buildActivity(TitleActivity.class).setup().get().buttonViews[4]);
			Special special = Robolectric.buildActivity(Special.class, next()).setup().get();
			special.listView.performItemClick(special.listView.getChildAt(3), 3, 3);
			assertEquals("取得できました。", ExtrasTest.send(Robolectric.buildActivity(CodeInput.class, next()).setup().get(), "ISWVOICE"));
		} finally {
			server.stop();
		}
		Voice v = Robolectric.buildActivity(Voice.class).setup().get();
		int g = 0;
		// Finds the first group whose last id is 40105 or above, which is the group holding the
		// code's voice.
		while (GameFileStore.group[g][GameFileStore.group[g].length - 1].id < 40105) {
			g++;
		}
		touch(v.menuView.rows[g]);
		assertEquals(View.VISIBLE, v.listView.getVisibility());
		// 40105 got with the code, 40106 unlocked without its file, 40107 locked
		int[] at = new int[3];
		for (int i = 0; i < v.items.size(); i++) {
			int id = GameFileStore.group[g][((VoiceItem) v.items.get(i)).index].id;
			// The list shows only entries whose last two id digits are at least 5.
			assertTrue(id % 100 >= 5);
			if (id >= 40105 && id <= 40107) {
				at[id - 40105] = i;
			}
		}
		// The locked entry shows 120003, and the entry unlocked without its file shows 120004 and
		// plays nothing. Only 40105 plays.
		v.listView.performItemClick(null, at[2], 0);
		assertEquals(120003, shown(v));
		v.listView.performItemClick(null, at[1], 0);
		assertEquals(120004, shown(v));
		assertFalse(played().contains("vc00040105.ogg"));
		v.listView.performItemClick(null, at[0], 0);
		assertTrue(played().contains("vc00040105.ogg"));
	}

	@Test
	public void aTabPressEndedByACancelLeavesTheTabsWorking() {
		SaveDataManager.pageMode = 2;
		SaveDataManager s = Robolectric.buildActivity(SaveDataManager.class).setup().get();
		View tab = s.rowLayouts[1];
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 1, 1, 0));
		// The move to x 5000 leaves the tab's bounds and the cancel ends the press. A later tap
		// must still open the list.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5000, 1, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5000, 1, 0));
		touch(tab);
		assertEquals(View.VISIBLE, s.listView.getVisibility());
	}

	@Test
	public void continueScreenClosedBeforeItsOptionsAreEnabled() {
		TextLinkIndex.section = 1;
		// The screen is destroyed before its posted work runs, and the idle then runs that work
		// against the closed screen.
		Robolectric.buildActivity(TextLinkIndex.class).setup().pause().stop().destroy();
		idle();
	}

	@Test
	public void aMissingTitleImageAsksForTheUpdateCheck() throws Exception {
		// a button image not downloaded yet
		assertTrue(new File(GameFileStore.baseDir + "data/stmbt003.pn_").delete());
		TitleActivity t = Robolectric.buildActivity(TitleActivity.class).setup().get();
		assertEquals(109002, shown(t));
		answer(BUTTON_POSITIVE);
		Intent in = next();
		assertEquals(init.class.getName(), in.getComponent().getClassName());
		assertTrue(in.getBooleanExtra("update", false));
	}
}
