package jp.co.alnovio.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command's host program (not a test: run it explicitly, see README). It starts the
 * stand-in server, points the app at it and runs the app under Robolectric from the manifest's
 * launcher activity, as a device would: the clock and the main looper run, started activities and
 * services are created, finished ones destroyed, results handed back, a movie plays to its end.
 * It prints each screen reached (activity, texts, dialogs) up to the title, on a fresh install
 * and again on a second start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static final String TITLE = "jp.co.alnovio.isw.TitleActivity";
	private static final long STEP_MS = 20;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Object[]> callers = new HashMap<Activity, Object[]>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * These sets record how far each activity got, so sweep() runs only the lifecycle steps it
	 * still needs: stopped and created-only ones are just destroyed, paused ones are stopped
	 * first, and resumed ones are paused first.
	 */
	private final Set<Activity> paused = new HashSet<Activity>();
	private final Set<Activity> stopped = new HashSet<Activity>();
	private final Set<Activity> createdOnly = new HashSet<Activity>();
	private Activity any;
	private long clock;
	private long lastStep;
	private long movieSince = -1;
	private String lastScreen = "";
	private long lastPrint;

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			server.point(app);
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Every sound "plays" for a second (placeholder files, no decoder here).
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			System.out.println("stand-in server " + server.url() + " (" + server.data.names().size() + " files)");

			System.out.println("== fresh install ==");
			boolean first = runToTitle();
			System.out.println("files downloaded: " + server.count("mode=dl"));

			closeAll();
			int before = server.count("mode=dl");
			System.out.println("== second start ==");
			boolean second = runToTitle();
			System.out.println("files downloaded: " + (server.count("mode=dl") - before));
			System.out.println(first && second ? "reached the title both times" : "did NOT reach the title");
			Assert.assertTrue("the title was not reached", first && second);
		} finally {
			server.stop();
		}
	}

	/** Launches the launcher activity and runs until the title has been shown for 2 s. */
	public boolean runToTitle() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		clock = 0;
		lastStep = 0;
		launch(launch, null, -1);
		long titleSince = -1;
		while (clock < 180000) {
			step();
			if (stack.isEmpty() && services.isEmpty()) {
				System.out.println("   (app ended)");
				break;
			}
			Activity top = top();
			if (top != null && top.getClass().getName().equals(TITLE) && !top.isFinishing()) {
				if (titleSince < 0) titleSince = clock;
				if (clock - titleSince >= 2000) {
					print(true);
					return true;
				}
			} else {
				titleSince = -1;
			}
		}
		print(true);
		System.out.println("stopped at " + clock / 1000.0 + " s");
		return false;
	}

	/** One tick: the clock and the main looper run, then the system's side of what the app asked. */
	private void step() throws Exception {
		// The clock keeps pace with the real time the worker threads and the server take.
		Thread.sleep(STEP_MS);
		long now = System.currentTimeMillis();
		// The first step after a reset counts as STEP_MS, since a lastStep of 0 means there was no
		// earlier step.
		long elapsed = lastStep == 0 ? STEP_MS : now - lastStep;
		lastStep = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed));
		clock += elapsed;
		startServices();
		startActivities(top());
		sweep();
		playMovie();
		print(false);
	}

	private void startActivities(Activity caller) throws Exception {
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		IntentForResult next;
		// The record of started activities is the app's, whichever activity's shadow reads it.
		while (any != null && (next = shadowOf(any).getNextStartedActivityForResult()) != null) {
			started.add(next);
		}
		shadowOf(app).clearNextStartedActivities();
		// The shadow hands them back last first.
		Collections.reverse(started);
		for (IntentForResult s : started) {
			launch(s.intent, caller, s.requestCode);
		}
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent, Activity caller, int requestCode) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// This always finishes and recreates the instance, as Android does for the standard launch
		// mode; unlike Android, FLAG_ACTIVITY_SINGLE_TOP, singleTop launch modes and other task
		// flags are ignored here, so onNewIntent is never called.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// An instance of the same class already running is finished with all above it.
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass() == cls) {
					for (int j = i; j < stack.size(); j++) stack.get(j).get().finish();
					break;
				}
			}
		}
		Activity top = top();
		if (top != null && !top.isFinishing()) {
			stack.get(stack.size() - 1).pause();
			paused.add(top);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		if (requestCode >= 0 && caller != null) {
			callers.put(c.get(), new Object[] {caller, intent});
		}
		stack.add(c);
		any = c.get();
		c.create();
		if (!c.get().isFinishing()) {
			c.start().postCreate(null).resume().visible();
			print(true);
		} else {
			createdOnly.add(c.get());
		}
		// What it started at once (main, a dispatcher) follows straight away.
		startActivities(c.get());
		if (top != null && !top.isFinishing() && !c.get().isFinishing()) {
			for (ActivityController<? extends Activity> o : stack) {
				if (o.get() == top) o.stop();
			}
			paused.remove(top);
			stopped.add(top);
		}
	}

	/** Destroys finished activities (handing results back) and brings the new top to the front. */
	private void sweep() {
		boolean removed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			Activity a = c.get();
			if (a.isFinishing()) {
				stack.remove(i);
				removed = true;
				if (stopped.remove(a) || createdOnly.remove(a)) {
					c.destroy();
				} else if (paused.remove(a)) {
					c.stop().destroy();
				} else {
					c.pause().stop().destroy();
				}
				Object[] cl = callers.remove(a);
				if (cl != null) {
					shadowOf((Activity) cl[0]).receiveResult((Intent) cl[1], shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
			}
		}
		// Unlike Android, which resumes the activity below before stopping and destroying the
		// finished one, this resumes it only after the destroy and after results were handed back.
		if (removed && !stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
			if (stopped.remove(c.get())) {
				c.restart().resume();
			} else if (paused.remove(c.get())) {
				c.resume();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
				System.out.println("   (service " + name + " started)");
			}
			// The startId is always 1 here, whereas Android gives each start a higher id.
			c.withIntent(intent).startCommand(0, 1);
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			ServiceController<? extends Service> c = services.get(name);
			if (shadowOf(c.get()).isStoppedBySelf()) {
				c.destroy();
				services.remove(name);
				System.out.println("   (service " + name + " stopped)");
			}
		}
	}

	/** A device plays the opening movie to its end; here it ends after 2 s. */
	private void playMovie() {
		Activity top = top();
		VideoView v = top == null || top.isFinishing() ? null : find(top.getWindow().getDecorView(), VideoView.class);
		if (v == null || shadowOf(v).getOnCompletionListener() == null) {
			movieSince = -1;
			return;
		}
		if (movieSince < 0) movieSince = clock;
		if (clock - movieSince >= 2000) {
			movieSince = -1;
			System.out.println("   (movie played to its end)");
			// This passes null where Android passes the MediaPlayer, so a listener that reads its
			// argument fails here.
			shadowOf(v).getOnCompletionListener().onCompletion(null);
		}
	}

	/** Finishes every activity, as leaving the app does (the process stays). */
	public void closeAll() throws Exception {
		for (ActivityController<? extends Activity> c : stack) c.get().finish();
		sweep();
		for (int i = 0; i < 20; i++) step();
		System.out.println("   (app closed)");
		lastScreen = "";
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Prints the top screen when it changed (a changing text of one screen at most every 5 s). */
	private void print(boolean force) {
		Activity top = top();
		if (top == null) return;
		StringBuilder texts = new StringBuilder();
		int[] images = new int[1];
		collect(top.getWindow().getDecorView(), texts, images);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				texts.append(" [dialog:");
				collect(d.getWindow().getDecorView(), texts, images);
				texts.append(" ]");
			}
		}
		String name = top.getClass().getSimpleName();
		String screen = name + ":" + texts + (images[0] > 0 ? " (" + images[0] + " images)" : "");
		if (screen.equals(lastScreen)) return;
		boolean sameActivity = lastScreen.startsWith(name + ":");
		if (!force && sameActivity && clock - lastPrint < 5000) return;
		lastScreen = screen;
		lastPrint = clock;
		System.out.println(String.format("%7.1fs %s", clock / 1000.0, screen));
	}

	private static void collect(View v, StringBuilder texts, int[] images) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) texts.append(" \"").append(t.toString().replace("\n", "\\n")).append('"');
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getWidth() > 0) {
			// only images given room on the screen count
			images[0]++;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts, images);
		}
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T f = find(g.getChildAt(i), cls);
				if (f != null) return f;
			}
		}
		return null;
	}
}
