/*
 * Checks that `main` routes each "mode" extra from 0 to 9 to its screen and finishes itself every
 * time. Unused modes and mode 0 go to `init`. Mode 2 clears the stack above the title, and mode 6
 * plays the bundled opening movie and then moves on to mode 2.
 */
package jp.co.alnovio.isw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.co.alnovio.common.download;
import jp.co.alnovio.common.init;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** main: each "mode" opens its screen, and main itself finishes */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void eachModeOpensItsScreen() {
		// No mode (the notifications) and modes nobody sends restart the app.
		Class<?>[] screens = {init.class, download.class, TitleActivity.class, AdvRun.class, AlbumIndex.class,
				Voice.class, Movie.class, init.class, init.class, ImagesIndex.class};
		// Array index equals the mode, so a mismatch message names the mode.
		for (int mode = 0; mode < screens.length; mode++) {
			main m = Robolectric.buildActivity(main.class, new Intent().putExtra("mode", mode)).create().get();
			Intent next = shadowOf(m).getNextStartedActivity();
			assertEquals("mode " + mode, screens[mode].getName(), next.getComponent().getClassName());
			assertTrue(m.isFinishing());
			if (mode == 2) {
				assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			}
			if (mode == 6) {
				// The opening movie shipped with the app, then the title
				assertEquals(R.raw.opening, next.getIntExtra("rawid", 0));
				assertEquals(2, next.getIntExtra("next", 0));
			}
		}
	}
}
