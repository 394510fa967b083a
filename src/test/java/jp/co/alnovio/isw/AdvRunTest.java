/*
 * Plays scenes in the AdvRun player under Robolectric. setUp writes a generated DataSet into a
 * temporary folder through GameFileStore, loads the items resource as the script text and resets
 * AdvRun's static mode, skip, flag and favor state. Each test then loads a save, built by blank or
 * read back from a slot, starts main with mode 3 and builds the AdvRun activity it asks for. It
 * moves the player on by tapping the full-screen layer, idling the main looper, opening the menu
 * and ending media players by hand. The assertions read AdvRun's statics and fields, the bytes
 * saved in slots, the preferences and the next started intent.
 */
package jp.co.alnovio.isw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

import jp.co.alnovio.common.GameFileStore;
import jp.co.alnovio.common.GameFileStoreTest;
import jp.co.alnovio.common.OHActivity;
import jp.co.alnovio.stub.DataSet;
import jp.co.alnovio.stub.Scripts;

/** The game player (AdvRun) on the stand-in data set, started through main mode 3 as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AdvRunTest.TextBounds.class, AdvRunTest.NoCanvasLog.class }, instrumentedPackages = "jp.co.alnovio.isw")
public class AdvRunTest {
	/** Legacy graphics (the only mode on every host) measure no glyphs: size × 0.88 high, one size wide each. */
	@Implements(Paint.class)
	public static class TextBounds extends ShadowPaint {
		@Implementation
		protected void getTextBounds(String text, int start, int end, Rect bounds) {
			// Text bounds come from the text size alone: size 20 with three characters gives (0,
			// -17, 60, 0), since 20 * 88 / 100 is 17 in integer division.
			int size = (int) getTextSize();
			bounds.set(0, -size * 88 / 100, size * (end - start), 0);
		}
	}

	/** Legacy canvases copy pixels and also log every draw into ever longer texts: drop the logs. */
	@Implements(Canvas.class)
	public static class NoCanvasLog extends ShadowLegacyCanvas {
		/**
		 * The draws themselves still happen; only the text describing them is no longer collected.
		 */
		@Override
		public void appendDescription(String s) {
		}
	}

	// Each test gets an empty folder as baseDir, so saves and installed files never carry over
	// from one test to the next.
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	// Built once by DataSet.standard() and shared by all tests; script() adds adv105.CSR to it,
	// and that entry stays for later tests until another call replaces it.
	static DataSet data;
	// Every MediaPlayer in the order it was created, so player can find the newest one for a
	// channel.
	final List<MediaPlayer> players = new ArrayList<>();
	Application app;
	SharedPreferences prefs;
	ActivityController<AdvRun> ctl;
	AdvRun run;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		OHActivity.appContext = app;
		GameFileStore.sStrKeyText = "adv-test-key-123".getBytes();
		GameFileStore.baseDir = tmp.getRoot().getPath() + "/";
		// The data folder must exist before the system data is written into it and before install
		// stores the files.
		tmp.newFolder("data");
		GameFileStore.writeSystemData(null, null);
		GameFileStore.sSound = null;
		GameFileStore.stopVoice();
		GameFileStore.stopSe();
		// Work posted through this handler runs only when the test idles the main looper.
		GameFileStore.handler = new Handler(Looper.getMainLooper());
		GameFileStore.screenScale = 1.0F;
		if (data == null) {
			data = DataSet.standard();
		}
		install();
		int raw = app.getResources().getIdentifier("items", "raw", app.getPackageName());
		// The delimiter \A matches only at the start of input, so Scanner returns the whole raw
		// resource as one token.
		GameFileStore.script = GameFileStore.loadItemText(new Scanner(app.getResources().openRawResource(raw), "UTF-8").useDelimiter("\\A").next(), true);
		// Sounds play until a test ends them (looping ones with a short length make the stand-in player spin).
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		// AdvRun's statics survive between tests, so mode, skip, speed, autosave and all flag and
		// favor values are reset.
		AdvRun.mode = 0;
		AdvRun.skipMode = 0;
		AdvRun.textSpeed = 0L;
		AdvRun.autoSave = 1;
		Arrays.fill(AdvRun.flagValues, 0);
		Arrays.fill(AdvRun.favorValues, 0);
	}

	/** Stores the data set (less the names given) through GameFileStore's own writer. */
	void install(String... skip) throws Exception {
		List<String> names = new ArrayList<>(data.names());
		// The test for a missing chapter uses this to leave adv502.CSR out of the store.
		names.removeAll(Arrays.asList(skip));
		GameFileStoreTest.store(names, data);
	}

	/** A new game as NewGameActivity builds it: a blank save whose first bytes are the chapter. */
	static byte[] blank(int chapter, String heroine) {
		// Bytes 0 and 1 hold the chapter low byte first, so chapter 102 gives 102 and 0; the name
		// is written as UTF-8 from offset 571.
		byte[] b = new byte[897];
		b[0] = (byte) chapter;
		b[1] = (byte) (chapter >> 8);
		byte[] n = heroine.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(n, 0, b, 571, n.length);
		return b;
	}

	/** Loads the save and starts main with mode 3, then the activity main starts. */
	AdvRun start(byte[] save) {
		// The save must load before main starts, and main with mode 3 must start AdvRun as its
		// next activity.
		assertTrue(AdvRun.loadSaveData(save));
		Robolectric.buildActivity(main.class, new Intent(app, main.class).putExtra("mode", 3)).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AdvRun.class.getName(), next.getComponent().getClassName());
		// Clearing dbHelper lets the loop below notice the one this start creates; it polls up to
		// 1000 times at 5 ms, about 5 s of real time.
		AdvRun.dbHelper = null;
		ctl = Robolectric.buildActivity(AdvRun.class, next).setup();
		run = ctl.get();
		// the read-tracking database is set up on ScriptLoaderTask's own thread
		for (int i = 0; i < 1000 && AdvRun.dbHelper == null; i++) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
		assertNotNull(AdvRun.dbHelper);
		// 400 ms of looper time lets the first scene come up before the test looks.
		idle(400);
		return run;
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	View layer(int i) {
		// The content view's first child stacks the layers; the tests use 3 for taps, 5 for the
		// choices and 6 for the top layer with the menu icon.
		return ((ViewGroup) ((ViewGroup) run.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
	}

	static void touch(View v, float x, float y) {
		touch(v, x, y, 50);
	}

	// Both events share the down time t; the up event's time t + held makes a hold of 1000 ms
	// count as a long press.
	static void touch(View v, float x, float y, long held) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + held, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A tap on the full-screen tap layer (TouchView, the fourth layer). */
	void tap() {
		touch(layer(3), 10, 300);
		idle(10);
	}

	String shown() {
		// The part of the page drawn so far, from the start up to talkDrawPos.
		return run.talkFull.substring(0, AdvRun.talkDrawPos);
	}

	/** Taps on (letting transitions, waits and sounds run) until the text is shown and waits for a tap. */
	void tapTo(String text) {
		// At most 40 taps, each followed by 1.5 s of looper time; mode 7 with the text drawn is
		// the point where the page waits for a tap.
		for (int i = 0; i < 40 && !(AdvRun.mode == 7 && shown().contains(text)); i++) {
			tap();
			idle(1500);
		}
		// talkFull is the failure message, so a stall shows which page the player stopped on.
		assertEquals(run.talkFull, 7, AdvRun.mode);
		assertTrue(shown(), shown().contains(text));
	}

	void choose(int i) {
		// Mode 8 is the state in which the choice buttons are shown.
		assertEquals(8, AdvRun.mode);
		run.choiceButtons[i].performClick();
		idle(1500);
	}

	/** Opens the menu as Android does (create, prepare) and picks an item if it is shown. */
	boolean menu(int id) {
		RoboMenu m = new RoboMenu(run);
		run.onCreateOptionsMenu(m);
		// onPrepareOptionsMenu decides whether the menu shows at all; id 0 only opens it, which is
		// enough to pause auto-advance.
		boolean shown = run.onPrepareOptionsMenu(m);
		if (shown && id != 0) {
			run.onOptionsItemSelected(m.findItem(id));
			idle(10);
		}
		return shown;
	}

	MediaPlayer player(int index) {
		// Searching from the newest finds the player that now plays on the channel rather than an
		// older one.
		for (int i = players.size() - 1; i >= 0; i--) {
			if (GameFileStore.indexOfPlayer(players.get(i)) == index) {
				return players.get(i);
			}
		}
		return null;
	}

	/** The player reports the end of the sound, as a device does (index 0 voice, 1 SE). */
	void endSound(int index) {
		// The state is set before the listener runs, so code that checks isPlaying sees the player
		// stopped.
		shadowOf(player(index)).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		shadowOf(player(index)).invokeCompletionListener();
		idle(10);
	}

	/** Lets auto-advance run, ending each sound effect it waits for. */
	void autoRun(long ms) {
		for (long t = 0; t < ms; t += 500) {
			idle(500);
			// Mode 13 waits for a sound effect, which never ends by itself here, so the SE on
			// channel 1 is ended by hand.
			if (AdvRun.mode == 13) {
				endSound(1);
			}
		}
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void prologuePlaysSceneTextVoiceTypewriterAndTransitions() {
		AdvRun.textSpeed = 60L;
		start(blank(0, "ミカ"));
		idle(600);
		assertEquals(1, AdvRun.bgCode[0]);
		// charaSlots[0] is checked against the first character the prologue shows.
		assertArrayEquals(new int[] { 4, 1, 1, 1, 0, 0 }, AdvRun.charaSlots[0]);
		assertTrue(GameFileStore.sSound.isLooping());
		assertTrue(GameFileStore.sSound.isPlaying());
		assertTrue(player(0).isPlaying());
		assertEquals("クライド", run.speakerName);
		// typewriter: mode 2 shows a few characters, a tap shows the page and waits
		assertEquals(2, AdvRun.mode);
		idle(200);
		// After 200 ms the typewriter has drawn more than one character but has not reached
		// stopPos.
		assertTrue(AdvRun.talkDrawPos > 1 && AdvRun.talkDrawPos < run.stopPos);
		tap();
		assertEquals(7, AdvRun.mode);
		assertEquals(run.talkFull.length(), AdvRun.talkDrawPos);
		assertTrue(run.talkFull.startsWith("「ようこそ、ミカ。"));
		assertEquals(View.VISIBLE, run.nextView.getVisibility());
		// the next tap stops the voice; the SE wait, the timed wait and the wipe follow
		tap();
		assertFalse(player(0) != null && player(0).isPlaying());
		assertEquals(13, AdvRun.mode);
		endSound(1);
		assertEquals(10, AdvRun.mode);
		idle(310);
		assertEquals(9, AdvRun.mode);
		assertEquals(2, AdvRun.charaSlots[1][0]);
		idle(600);
		// five narration lines: the typewriter stops after three, a tap shows the other two
		idle(60 * 30);
		assertEquals(7, AdvRun.mode);
		// lineStarts[3] is where the fourth line begins, so the first pause shows exactly three
		// lines.
		assertEquals(run.lineStarts[3], AdvRun.talkDrawPos);
		tap();
		idle(60 * 20);
		assertEquals(7, AdvRun.mode);
		assertEquals(run.talkFull.length(), AdvRun.talkDrawPos);
		assertTrue(run.talkFull.contains("五行目。"));
	}

	@Test
	public void choiceBranchesToItsLabelAndIsColouredWhenTakenBefore() {
		start(blank(0, ""));
		tapTo("五行目");
		tap();
		idle(100);
		assertEquals(View.VISIBLE, run.choiceButtons[1].getVisibility());
		TextView second = (TextView) run.choiceButtons[1].getChildAt(1);
		assertEquals("一人で帰る", second.getText().toString());
		// 0xFF403220 is the colour of a choice not taken before; 0xFF2E8799 marks one taken
		// before.
		assertEquals(0xFF403220, second.getCurrentTextColor());
		choose(1);
		assertTrue(run.talkFull.contains("また明日。"));
		assertEquals(2, AdvRun.flagValues[1]);
		// The choice leaves -2 in the second-last entry of labelLog and flag 1 set to 2, and play
		// goes on at label 300.
		assertEquals(-2, AdvRun.labelLog[AdvRun.labelLog.length - 2]);
		assertEquals(300, AdvRun.label);
		// The activity is destroyed, but the record of the choice outlives it and colours the
		// button in the next start.
		ctl.pause().stop().destroy();
		// the same choice met again shows in the taken colour
		start(blank(0, ""));
		tapTo("五行目");
		tap();
		idle(100);
		assertEquals(0xFF2E8799, ((TextView) run.choiceButtons[1].getChildAt(1)).getCurrentTextColor());
		assertEquals(0xFF403220, ((TextView) run.choiceButtons[0].getChildAt(1)).getCurrentTextColor());
	}

	@Test
	public void autoAdvanceAllStopsAtChoicesAndWaitsForVoices() {
		AdvRun.textSpeed = 60L;
		start(blank(0, ""));
		tapTo("ようこそ");
		assertTrue(menu(1));
		// Menu item 1 sets skip mode 2 and also stores it under the preference talkskip.
		assertEquals(2, AdvRun.skipMode);
		assertEquals(2, prefs.getInt("talkskip", 0));
		autoRun(12000);
		assertEquals(8, AdvRun.mode);
		choose(0);
		idle(5000);
		assertTrue(shown().contains("一緒に帰ろう"));
		assertTrue(player(0).isPlaying());
		// an end reported while the player still plays is polled until it has stopped
		run.onCompletion(player(0));
		idle(3000);
		assertTrue(shown().contains("一緒に帰ろう"));
		shadowOf(player(0)).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		idle(3000);
		assertTrue(shown().contains("プロローグ終わり"));
		// opening the menu pauses it
		menu(0);
		// Opening the menu sets skipMode to 0 and keeps the earlier mode in savedSkip.
		assertEquals(0, AdvRun.skipMode);
		assertEquals(2, run.savedSkip);
	}

	@Test
	public void autoAdvanceReadOnlyStopsAtTextNotReadBefore() {
		// The first run reads the pages up to choice 0, so the second run in skip mode 1 can skip
		// up to the choice and stop after choice 1.
		start(blank(0, ""));
		tapTo("五行目");
		tap();
		choose(0);
		ctl.pause().stop().destroy();
		AdvRun.skipMode = 1;
		start(blank(0, ""));
		tapTo("ようこそ");
		assertTrue(menu(1));
		assertEquals(1, AdvRun.skipMode);
		autoRun(12000);
		choose(1);
		idle(12000);
		assertEquals(7, AdvRun.mode);
		assertTrue(run.talkFull.contains("また明日。"));
		assertEquals(View.VISIBLE, run.nextView.getVisibility());
	}

	@Test
	public void longPressHidesTheWindowOrTheChoicesUntilTheNextTap() {
		start(blank(0, ""));
		tapTo("五行目");
		// A long press on the tap layer hides the text window (mode 5); the next tap brings it
		// back in mode 7.
		layer(3).performLongClick();
		assertEquals(5, AdvRun.mode);
		assertEquals(View.GONE, run.talkView.getVisibility());
		tap();
		assertEquals(7, AdvRun.mode);
		assertEquals(View.VISIBLE, run.talkView.getVisibility());
		tap();
		idle(100);
		assertEquals(8, AdvRun.mode);
		// Holding the choice layer for 1000 ms hides the choices (mode 6) until the next tap.
		touch(layer(5), 10, 10, 1000);
		assertEquals(6, AdvRun.mode);
		assertEquals(View.GONE, run.choiceLayout.getVisibility());
		tap();
		assertEquals(8, AdvRun.mode);
		assertEquals(View.VISIBLE, run.choiceLayout.getVisibility());
	}

	@Test
	public void backlogShowsTheLogAndTheMenuClosesIt() {
		start(blank(0, ""));
		tapTo("五行目");
		// Menu item 2 opens the log in mode 3, which hides the text window and shows the option
		// view.
		assertTrue(menu(2));
		assertEquals(3, AdvRun.mode);
		assertEquals(View.VISIBLE, run.optionView.getVisibility());
		assertEquals(View.GONE, run.talkView.getVisibility());
		String log = run.textLogView.getText().toString();
		assertTrue(log, log.contains("【クライド】") && log.contains("新しい学園生活の始まりだ。") && log.contains("五行目。"));
		// the menu icon (top layer, top right) opens the menu, which closes the log
		touch(layer(6), run.choiceX + 5, 5);
		idle(10);
		assertEquals(7, AdvRun.mode);
		assertEquals(View.GONE, run.optionView.getVisibility());
		assertEquals(View.VISIBLE, run.talkView.getVisibility());
	}

	@Test
	public void newSaveTakesTheNextFreeSlotAndReportsFailure() throws Exception {
		start(blank(0, ""));
		tapTo("五行目");
		// Slot 5 is taken, so with savenum 4 a new save skips it and lands in slot 6.
		assertTrue(GameFileStore.saveSlot(false, 5, blank(1, "")));
		prefs.edit().putInt("savenum", 4).putBoolean("sdcard", false).commit();
		menu(3);
		assertEquals(6, prefs.getInt("savenum", 0));
		byte[] saved = GameFileStore.loadSaveBytes(false, 6);
		assertEquals(0, saved[0]);
		// Byte 2 is the low byte of label 100, and byte 6 is the low byte of the page.
		assertEquals(100, saved[2]);
		assertEquals(AdvRun.page, saved[6]);
		assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
		// storage from pref sdcard; a write that fails shows 104008 and no toast
		ShadowToast.reset();
		prefs.edit().putBoolean("sdcard", true).commit();
		// A folder with the name of slot 7's save file makes that write fail; savenum still moves
		// to 7, a dialog shows and no toast does.
		tmp.newFolder("isw007.SAV");
		menu(3);
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(7, prefs.getInt("savenum", 0));
	}

	@Test
	public void settingsOpenOptionAndItsTitleResultReturnsToTheTitle() {
		start(blank(0, ""));
		tapTo("ようこそ");
		menu(4);
		Intent opt = shadowOf(run).getNextStartedActivityForResult().intent;
		assertEquals(Option.class.getName(), opt.getComponent().getClassName());
		// Pausing for the Option screen must not finish the player; only the RESULT_OK coming back
		// starts main with mode 2 and finishes it.
		ctl.pause();
		assertFalse(run.isFinishing());
		shadowOf(run).receiveResult(opt, Activity.RESULT_OK, null);
		Intent title = nextStarted();
		assertEquals(main.class.getName(), title.getComponent().getClassName());
		assertEquals(2, title.getIntExtra("mode", 0));
		assertTrue(run.isFinishing());
	}

	@Test
	public void backKeyFinishesAndPauseAutosavesSlotZero() {
		start(blank(0, ""));
		tapTo("五行目");
		run.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(run.isFinishing());
		// Pausing writes the autosave to slot 0: label 100 in byte 2 and page 2 in byte 6.
		ctl.pause();
		byte[] auto = GameFileStore.loadSaveBytes(false, 0);
		assertEquals(100, auto[2]);
		assertEquals(2, auto[6]);
		idle(2000);
		// After 2 s the story's sound has been released.
		assertNull(GameFileStore.sSound);
	}

	/** From the title, a new game to its first page, then the back key to that same title. */
	TitleActivity backToTitle() {
		// The title is paused while the name entry would show, and its music is given 2 s of
		// looper time before the story starts.
		ActivityController<TitleActivity> title = Robolectric.buildActivity(TitleActivity.class).setup();
		title.pause();
		// the name entry, while the title's music fades out
		idle(2000);
		start(blank(0, ""));
		tapTo("ようこそ");
		run.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ctl.pause();
		title.resume();
		return title.get();
	}

	@Test
	public void theTitlesMusicOutlastsTheStorysFadeAfterTheBackKey() {
		backToTitle();
		// Five seconds after coming back, the title's bgm01.ogg is still the current sound and
		// still plays.
		idle(5000);
		assertEquals("bgm01.ogg", GameFileStore.currentBgm);
		assertTrue(GameFileStore.sSound.isPlaying());
	}

	@Test
	public void continueOpensTheAutosaveWrittenBeforeTheBackKey() {
		ScreensTest.touch(backToTitle().buttonViews[1]);
		assertEquals(TextLinkIndex.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void autosavePerSceneWritesSlotZeroOnEachBackground() {
		// Autosave mode 0 writes slot 0 when the scene's background is set, so the save exists
		// right after start: chapter 1, label 100.
		AdvRun.autoSave = 0;
		start(blank(1, ""));
		byte[] auto = GameFileStore.loadSaveBytes(false, 0);
		assertEquals(1, auto[0]);
		assertEquals(100, auto[2]);
	}

	@Test
	public void loadedSaveResumesWhereItWasAndReplaysItsPath() throws Exception {
		start(blank(0, ""));
		tapTo("五行目");
		tap();
		choose(1);
		prefs.edit().putInt("savenum", 0).putBoolean("sdcard", false).commit();
		// With savenum 0 the menu save goes to slot 1, which the next start reads back.
		menu(3);
		ctl.pause().stop().destroy();
		// Flags are cleared so that flag 1 = 2 after loading can only come from the save and its
		// replay.
		Arrays.fill(AdvRun.flagValues, 0);
		start(GameFileStore.loadSaveBytes(false, 1));
		assertEquals(7, AdvRun.mode);
		assertEquals(300, AdvRun.label);
		assertEquals(2, AdvRun.flagValues[1]);
		assertTrue(run.talkFull.contains("また明日。"));
		// the replay put the earlier pages and the choice back into the log
		assertTrue(AdvRun.logText.toString().contains("［一人で帰る］"));
		assertTrue(AdvRun.logText.toString().contains("五行目。"));
		tapTo("プロローグ終わり");
	}

	@Test
	public void prologueEndLeadsIntoChapterOne() {
		start(blank(0, ""));
		tapTo("五行目");
		tap();
		choose(0);
		tapTo("プロローグ終わり");
		tapTo("第一章");
		assertEquals(1, AdvRun.chapter);
		assertTrue(prefs.getBoolean("prologue", false));
		// Slot 0 still holds chapter 0 once chapter one has begun.
		assertEquals(0, GameFileStore.loadSaveBytes(false, 0)[0]);
		// flag 1 = 1 from the prologue takes the conditional jump to label 300
		tapTo("一緒に帰ったんだね");
		assertEquals(300, AdvRun.label);
		// the favor-up animation, then the event picture sets its album bit
		tap();
		// Mode 11 is the favor-up animation; once it ends, favor 1 is 1.
		assertEquals(11, AdvRun.mode);
		idle(1500);
		assertEquals(1, AdvRun.favorValues[1]);
		tapTo("思い出の一枚");
		assertTrue(GameFileStore.isBitSet(1));
	}

	/** Plays the chapter on until it leaves AdvRun or shows a dialog. */
	void atChapterEnd(int chapter) {
		start(blank(chapter, ""));
		// At most 20 taps, stopping early once the player finishes or a dialog shows.
		for (int i = 0; i < 20 && !run.isFinishing() && ShadowDialog.getLatestDialog() == null; i++) {
			tap();
			idle(1500);
		}
	}

	@Test
	public void chapterOneEndGoesToRouteSelectWhenPartTwoIsOwned() {
		GameFileStore.unlockIds(new int[] { 10200 });
		atChapterEnd(1);
		Intent next = nextStarted();
		assertEquals(main.class.getName(), next.getComponent().getClassName());
		// With id 10200 unlocked, the end of chapter one starts main with mode 9, and slot 0 holds
		// chapter 1.
		assertEquals(9, next.getIntExtra("mode", 0));
		assertEquals(1, GameFileStore.loadSaveBytes(false, 0)[0]);
	}

	@Test
	public void chapterEndOwnedButNotDownloadedShows104006ThenTitle() throws Exception {
		// adv502.CSR is left out of the store, so the end of the chapter shows a dialog and, once
		// it is dismissed, starts main with mode 2.
		install("adv502.CSR");
		GameFileStore.unlockIds(new int[] { 10200 });
		atChapterEnd(1);
		assertFalse(run.isFinishing());
		ShadowDialog.getLatestDialog().dismiss();
		idle(10);
		Intent next = nextStarted();
		assertEquals(main.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("mode", 0));
	}

	@Test
	public void partEndingWithNextPartNotOwnedGoesToTrailerAndEndingStopsAutoAndLoop() {
		start(blank(102, ""));
		tapTo("第二部");
		assertTrue(menu(1));
		idle(6000);
		// Auto-advance is turned on, yet the ending sets endingStage 1, turns skipMode off and
		// stops the music's looping.
		assertEquals(1, run.endingStage);
		assertEquals(0, AdvRun.skipMode);
		assertEquals(7, AdvRun.mode);
		assertTrue(run.talkFull.contains("エンディング"));
		assertFalse(GameFileStore.sSound.isLooping());
		tap();
		idle(1500);
		Intent next = nextStarted();
		assertEquals(Trailer.class.getName(), next.getComponent().getClassName());
		// The Trailer screen is then started with charaid 2.
		assertEquals(2, next.getIntExtra("charaid", 0));
	}
	/** Stores one more script under its chapter number (a chapter that ends in a return to the title). */
	void script(Scripts sc) throws Exception {
		// The shared data set gets adv105.CSR and is stored again; blank(105, ...) then starts
		// this script.
		data.put("adv105.CSR", sc.build());
		install();
	}

	@Test
	public void commandLengthsJumpsAndCalls() throws Exception {
		// Raw commands of several lengths come before the first text, so a length read wrong would
		// throw the parse off before 前 could show.
		script(new Scripts().label(100).b(1, 3).b(1, 5, 0).b(1, 8).u16(0).b(1, 31).u16(0)
				.b(4, 0, 0).b(4, 1).i32(0).b(4, 2).b(4, 3).b(4, 5).b(2, 7, 3).b(2, 9, 1, 2, 3).b(1, 12).u16(100).b(0xEE)
				.set(0x10B, 0, 5).set(0x10C, 0, 9).set(0x10D, 0, 9).set(0x10E, 0, 2).b(1, 40)
				.b(7, 0).u16(2).b(0, 1).u16(0x10C).set(2, 2, 1).set(2, 3, 4)
				.say(0, "前").jump(300)
				.label(200).say(0, "飛ばされる").end()
				.label(300).b(1, 1).i32(400)
				.label(400).say(0, "後").end());
		start(blank(105, ""));
		tapTo("前");
		assertEquals(2, AdvRun.favorValues[3]);
		assertEquals(6, AdvRun.flagValues[2]);
		tapTo("後");
		// labelLog holds only 100, 300 and 400: label 200 is jumped over, and the call returns,
		// leaving callStack with one entry.
		assertArrayEquals(new int[] { 100, 300, 400 }, AdvRun.labelLog);
		assertEquals(1, AdvRun.callStack.length);
		tap();
		assertEquals(2, nextStarted().getIntExtra("mode", 0));
	}

	@Test
	public void narrationKeepsItsEmptyLines() throws Exception {
		// The second line is empty; 三 must still show before the page after it.
		script(new Scripts().label(100).say(0, "一\n\n三\n").say(0, "後").end());
		start(blank(105, ""));
		tapTo("三");
		tapTo("後");
	}

	@Test
	public void replayReadsOnPastAContinuationPageToTheSavedOne() throws Exception {
		// Command 29 with its text makes a continuation page between the two labels; replay has to
		// read past it to reach the saved page.
		script(new Scripts().label(100).say(0, "前").b(29).str("続き").jump(200)
				.label(200).say(0, "後").end());
		start(blank(105, ""));
		tapTo("前");
		tap();
		tapTo("後");
		prefs.edit().putInt("savenum", 0).putBoolean("sdcard", false).commit();
		menu(3);
		ctl.pause().stop().destroy();
		start(GameFileStore.loadSaveBytes(false, 1));
		assertEquals(7, AdvRun.mode);
		assertTrue(run.talkFull.contains("後"));
		assertArrayEquals(new int[] { 100, 200 }, AdvRun.labelLog);
	}

	@Test
	public void aSaveWhoseCharacterImageIsMissingLoadsWithoutIt() {
		byte[] save = blank(0, "");
		// Bytes 14 and 15 are the first two values of charaSlots[0], in the layout that
		// saveLayoutWrittenAndReadBack checks.
		save[14] = 4;
		save[15] = 9;
		start(save);
		tapTo("ようこそ");
	}

	@Test
	public void slideBringsInTheNewBackground() throws Exception {
		script(new Scripts().label(100).bg(1, 0).fx(4, 0).say(0, "一").bg(2, 0).slide(12, 0, 300).say(0, "二").end());
		start(blank(105, ""));
		tapTo("一");
		tap();
		// At 150 ms of the 300 ms slide, mode 9 is still running it.
		idle(150);
		assertEquals(9, AdvRun.mode);
		// halfway: the new picture has come in from the left over half the screen
		int c = AdvRun.bgBackBitmap.getPixel(100, 100);
		// The pixel at (100, 100) must already come from the new background, which is mostly green
		// with little blue.
		assertTrue(Integer.toHexString(c), Color.green(c) > 0x80 && Color.blue(c) < 0x60);
	}

	@Test
	public void conditionalJumpComparesSixWaysAndReplaysFromItsLog() throws Exception {
		// Flag 5 is 3; each pair of operands fixes one comparison, e.g. for op 0 the value 3 jumps
		// and 4 does not, which fits only equality.
		Scripts sc = new Scripts().label(100).set(5, 0, 3);
		int[][] taken = { { 0, 3 }, { 1, 4 }, { 2, 3 }, { 3, 3 }, { 4, 4 }, { 5, 2 } };
		int[][] notTaken = { { 0, 4 }, { 1, 3 }, { 2, 2 }, { 3, 4 }, { 4, 3 }, { 5, 3 } };
		for (int k = 0; k < 6; k++) {
			sc.ifJump(5, taken[k][0], taken[k][1], 1000 + k).say(0, "NG").label(1000 + k);
			sc.ifJump(5, notTaken[k][0], notTaken[k][1], 999);
		}
		script(sc.say(0, "OK").end().label(999).say(0, "NG").end());
		start(blank(105, ""));
		tapTo("OK");
		assertFalse(AdvRun.logText.toString().contains("NG"));
		// Each label taken is logged, followed by a 0 for the comparison that did not jump.
		int[] path = { 100, 1000, 0, 1001, 0, 1002, 0, 1003, 0, 1004, 0, 1005, 0 };
		assertArrayEquals(path, AdvRun.labelLog);
		prefs.edit().putInt("savenum", 0).putBoolean("sdcard", false).commit();
		menu(3);
		ctl.pause().stop().destroy();
		// Flag 5 is cleared, so after loading, the replay must take the same six jumps from the
		// log and end at label 1005.
		AdvRun.flagValues[5] = 0;
		start(GameFileStore.loadSaveBytes(false, 1));
		assertEquals(7, AdvRun.mode);
		assertTrue(run.talkFull.contains("OK"));
		assertEquals(1005, AdvRun.label);
		assertArrayEquals(path, AdvRun.labelLog);
	}

	@Test
	public void saveLayoutWrittenAndReadBack() {
		AdvRun.chapter = 302; AdvRun.label = 123456; AdvRun.page = 3; AdvRun.charaMode = 5; AdvRun.transitionMode = 1;
		AdvRun.charaPos = new int[] { 6, 2 };
		AdvRun.bgCode = new int[] { 12, 3 };
		AdvRun.charaSlots = new int[][] { { 4, 1, 2, 3, 4, 5 }, { 2, 6, 7, 8, 9, 1 } };
		AdvRun.bgmId = 7; AdvRun.voiceId = 40100; AdvRun.seId = 300;
		AdvRun.favorValues[1] = -1; AdvRun.flagValues[127] = 9;
		AdvRun.heroineName = "ミカ";
		AdvRun.labelLog = new int[] { 100, 0, -2, 300 };
		byte[] b = AdvRun.buildSaveData();
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// 897 bytes plus four labelLog ints of 4 bytes each.
		assertEquals(897 + 16, b.length);
		assertEquals(302, bb.getShort(0)); assertEquals(123456, bb.getInt(2)); assertEquals(3, bb.getShort(6));
		assertArrayEquals(new byte[] { 5, 1, 6, 2, 12, 3, 4, 1, 2, 3, 4, 5, 2, 6, 7, 8, 9, 1, 7 }, Arrays.copyOfRange(b, 8, 27));
		assertEquals(40100, bb.getInt(27)); assertEquals(300, bb.getShort(31));
		// Favors are shorts from offset 33, so favor 1 is at 35; flags are shorts from 289, so
		// flag 127 is at 289 + 254.
		assertEquals(-1, bb.getShort(33 + 2)); assertEquals(9, bb.getShort(289 + 254));
		assertEquals("ミカ", new String(b, 571, 6, StandardCharsets.UTF_8));
		// The labelLog count is a short at 895, and its ints follow from 897; -2 is the third, at
		// 897 + 8.
		assertEquals(4, bb.getShort(895)); assertEquals(-2, bb.getInt(897 + 8));
		AdvRun.chapter = AdvRun.label = AdvRun.page = AdvRun.bgmId = AdvRun.voiceId = 0;
		AdvRun.favorValues[1] = 0; AdvRun.labelLog = new int[0]; AdvRun.heroineName = "";
		AdvRun.charaSlots = new int[2][6];
		assertTrue(AdvRun.loadSaveData(b));
		assertEquals(302, AdvRun.chapter); assertEquals(123456, AdvRun.label); assertEquals(3, AdvRun.page);
		// Favor -1 was written as a short and reads back as 65535, so loading treats it as
		// unsigned.
		assertEquals(40100, AdvRun.voiceId); assertEquals(7, AdvRun.bgmId); assertEquals(65535, AdvRun.favorValues[1]);
		assertArrayEquals(new int[] { 2, 6, 7, 8, 9, 1 }, AdvRun.charaSlots[1]);
		assertEquals("ミカ", AdvRun.heroineName);
		assertArrayEquals(new int[] { 100, 0, -2, 300 }, AdvRun.labelLog);
	}
}
