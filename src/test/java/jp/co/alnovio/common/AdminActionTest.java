/*
 * Drives AdminAction dialogs on a plain OHActivity and logs each callback as one letter, so a
 * string shows which callbacks ran and in what order. click shows the dialog, presses a button and
 * idles the main looper before the assertions. The second test covers dialogs created with true,
 * which finish the activity only when the last of them closes.
 */
package jp.co.alnovio.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AdminAction's dialogs: buttons, back key and the finishOnError close */
@RunWith(RobolectricTestRunner.class)
public class AdminActionTest {
	static class Recorder extends AdminAction {
		final StringBuilder calls = new StringBuilder();
		Recorder(String message, String positive, String negative) { super(message, positive, negative); }
		@Override public void onPositive() { calls.append('P'); }
		@Override public void onNegative() { calls.append('N'); }
		@Override public void onCancel() { calls.append('C'); }
		@Override public void onDismiss() { calls.append('D'); }
	}

	OHActivity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(OHActivity.class).setup().get();
	}

	static void click(AlertDialog d, int which) {
		d.show();
		d.getButton(which).performClick();
		// Dialog dismissal is delivered through the main looper, so without idle the D would be
		// missing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonsAndBackKeyReachTheirCallbacks() {
		Recorder yes = new Recorder("msg", "はい", "いいえ");
		click((AlertDialog) yes.createDialog(act), AlertDialog.BUTTON_POSITIVE);
		assertEquals("PD", yes.calls.toString());

		Recorder no = new Recorder(null, null, null);
		// This overload takes a title and its own button labels, used in place of the
		// constructor's nulls.
		AlertDialog d = (AlertDialog) no.createDialog(act, "Title", "msg", "OK", "NG", false);
		assertEquals("Title", shadowOf(d).getTitle().toString());
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("ND", no.calls.toString());

		Recorder back = new Recorder("msg", "OK", null);
		d = (AlertDialog) back.createDialog(act, false);
		d.show();
		// A null negative label leaves that button GONE.
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		d.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel gives C then D, and a dialog created with false leaves the activity running.
		assertEquals("CD", back.calls.toString());
		assertFalse(act.isFinishing());
	}

	@Test
	public void finishOnErrorFinishesWhenTheLastSuchDialogCloses() {
		Recorder first = new Recorder("first", "OK", null);
		Recorder second = new Recorder("second", "OK", null);
		AlertDialog d1 = (AlertDialog) first.createDialog(act, true);
		AlertDialog d2 = (AlertDialog) second.createDialog(act, true);
		click(d1, AlertDialog.BUTTON_POSITIVE);
		assertEquals("PD", first.calls.toString());
		// Closing only the first of two such dialogs keeps the activity alive.
		assertFalse(act.isFinishing());
		click(d2, AlertDialog.BUTTON_POSITIVE);
		assertEquals("PD", second.calls.toString());
		assertTrue(act.isFinishing());
	}
}
