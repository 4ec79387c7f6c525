/*
 * Checks how the game's view and activity pass input and lifecycle to the engine: multi-touch
 * events, the order in which back is handled, the native dialog's buttons and the renderer's frame
 * pacing. Each test starts the game, acts on views, dialogs or the renderer directly, and reads
 * the engine lines recorded after a mark. Private members such as iglHelper.showDialog and the
 * view's renderer are reached by reflection.
 */
package com.evrevel.igl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.evrevel.Knights.Knights;
import com.evrevel.Knights.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Touch, back, the native dialog and rendering. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Builds a MotionEvent from triples of pointer id, x and y; for example, 0, 11, 21, 7, 31, 41
	 * makes two pointers with ids 0 and 7, and leftover values that don't fill a triple are
	 * dropped by the integer division.
	 */
	private static MotionEvent touch(int action, float... idXYs) {
		int n = idXYs.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) idXYs[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idXYs[3 * i + 1];
			coords[i].y = idXYs[3 * i + 2];
		}
		// Down and event times are 0, precision is 1, and the meta state, button state, flags,
		// device and source are all 0; only the action and pointers vary.
		return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithIdsAndCoordinates() throws Exception {
		iglGLSurfaceView view = Game.start().get().m_GLSurfaceView;
		long mark = Game.mark();
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
		// The pointer index sits in the action's high byte: index 1 is the pointer with id 7.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 7, 30, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 7, 31, 41));
		// Pointer up with index 1 ends only the pointer with id 7, which is reported on its own.
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 21, 7, 32, 42));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 12, 22));
		// Cancel carries its pointers as bracketed lists, like move.
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 13, 23));
		// Awaiting the cancel line waits until the last touch has been reported before the log is
		// filtered.
		Game.await(mark, "nativeTouchesCancel");

		List<String> touches = new ArrayList<String>();
		for (String line : Game.since(mark)) {
			if (line.startsWith("nativeTouches")) {
				touches.add(line);
			}
		}
		// Begin and end lines carry one pointer each; move and cancel list ids, x values and y
		// values in pointer order.
		assertEquals(List.of("nativeTouchesBegin 0 10 20", "nativeTouchesBegin 7 30 40",
				"nativeTouchesMove [ 0 7 ] [ 11 31 ] [ 21 41 ]", "nativeTouchesEnd 7 32 42",
				"nativeTouchesEnd 0 12 22", "nativeTouchesCancel [ 0 ] [ 13 ] [ 23 ]"), touches);
	}

	@Test
	public void backGoesToTheDialogThenTheBrowserThenTheEngine() throws Exception {
		ActivityController<Knights> game = Game.start();
		Knights knights = game.get();
		long mark = Game.mark();
		knights.onBackPressed(); // swallowed: the splash shows
		// With the splash gone, later back presses reach the dialog, then the browser, then the
		// engine.
		iglGLSurfaceView.hideSplashScreen();
		Game.idle();

		knights.showDialog("Quit?", "Really?", iglHelper.DIALOG_BUTTON_YES_NO);
		// Back on an open yes/no dialog dismisses it and reports 0 rather than a button bit.
		knights.onBackPressed();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("nativeDialogCallback 0", Game.await(mark, "nativeDialogCallback"));

		// The web view's parent is the browser page whose visibility back changes.
		View page = (View) knights.findViewById(R.id.gree_webview).getParent();
		iglBrowser.showBrowser("http://127.0.0.1/a");
		Game.idle();
		assertEquals(View.VISIBLE, page.getVisibility());
		knights.onBackPressed();
		// Back hides the page with INVISIBLE.
		assertEquals(View.INVISIBLE, page.getVisibility());

		knights.onBackPressed();
		Game.await(mark, "nativeHandleBack");
		// The back press with nothing else open reaches the engine exactly once.
		assertEquals(1, Game.since(mark).stream().filter(l -> l.equals("nativeHandleBack")).count());

		knights.showDialog("Pause", "", iglHelper.DIALOG_BUTTON_OK);
		long paused = Game.mark();
		// Pausing while a dialog is open reports it to the engine as closed with 0.
		game.pause();
		assertEquals("nativeDialogCallback 0", Game.await(paused, "nativeDialogCallback"));
	}

	/**
	 * Returns null for a button that is missing or not VISIBLE, so the test treats both as absent.
	 */
	private static Button clickable(AlertDialog dialog, int which) {
		Button button = dialog.getButton(which);
		return button != null && button.getVisibility() == View.VISIBLE ? button : null;
	}

	@Test
	public void theDialogShowsTheButtonsOfTheBitSetAndSendsThePressedBit() throws Exception {
		Game.start();
		Method showDialog = iglHelper.class.getDeclaredMethod("showDialog", String.class, String.class, int.class);
		showDialog.setAccessible(true);
		// bit set -> positive, negative, neutral button (text:bit), as the engine asks for them
		Object[][] cases = {
				{ 0, null, null, "Ignore:0" },
				{ iglHelper.DIALOG_BUTTON_OK | iglHelper.DIALOG_BUTTON_YES | iglHelper.DIALOG_BUTTON_CANCEL, "Ok:2", null, "Cancel:4" },
				{ iglHelper.DIALOG_BUTTON_YES_NO_CANCEL, "Yes:8", "No:16", "Cancel:4" },
				{ iglHelper.DIALOG_BUTTON_ABORT_RETRY_IGNORE, "Retry:32", "Abort:64", "Ignore:128" },
				{ iglHelper.DIALOG_BUTTON_NO | iglHelper.DIALOG_BUTTON_ABORT, null, "No:16", null },
		};
		// Index i here matches column i + 1 of each case: positive, negative, neutral.
		int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		// With no bits set, a neutral Ignore button sends 0; with OK, YES and CANCEL set, Ok takes
		// the positive slot, Cancel the neutral one, and no Yes shows.
		for (Object[] c : cases) {
			for (int i = 0; i < 3; i++) {
				// A fresh dialog is shown for every button checked, so each click acts on its own
				// dialog.
				showDialog.invoke(null, "Title", "Message", c[0]);
				Game.idle();
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				Button button = clickable(dialog, which[i]);
				// A null column means that button must be absent or hidden; for example, with NO
				// and ABORT set, only No shows, on the negative button.
				if (c[i + 1] == null) {
					assertNull("bits " + c[0], button);
					continue;
				}
				// "Ok:2" splits into the button text Ok and the bit 2 that the click must send.
				String[] expected = ((String) c[i + 1]).split(":");
				assertEquals(expected[0], button.getText().toString());
				long mark = Game.mark();
				button.performClick();
				assertEquals("nativeDialogCallback " + expected[1], Game.await(mark, "nativeDialogCallback"));
			}
		}
	}

	@Test
	public void framesRenderHideTheSplashAndArePaced() throws Exception {
		ActivityController<Knights> game = Game.start();
		iglGLSurfaceView view = game.get().m_GLSurfaceView;
		View splash = game.get().findViewById(R.id.splash);
		Field field = iglGLSurfaceView.class.getDeclaredField("m_iglRenderer");
		field.setAccessible(true);
		// The renderer is private to the view, so it is read by reflection and its GL callbacks
		// are called directly with null GL objects.
		iglRenderer renderer = (iglRenderer) field.get(view);

		long mark = Game.mark();
		renderer.onSurfaceCreated(null, null);
		// Surface creation passes the view's laid-out width and height to the engine.
		assertEquals("nativeInit " + view.getWidth() + " " + view.getHeight(), Game.await(mark, "nativeInit"));
		assertTrue(view.getWidth() > 0);
		renderer.onDrawFrame(null);
		Game.await(mark, "nativeRender");
		Game.idle();
		// The splash is found hidden after the first frame once pending main-thread work has run.
		assertEquals(View.INVISIBLE, splash.getVisibility());

		splash.setVisibility(View.VISIBLE);
		renderer.onDrawFrame(null);
		Game.idle();
		assertEquals("hidden once per surface", View.VISIBLE, splash.getVisibility());
		splash.setVisibility(View.INVISIBLE);

		// A pause and resume shows the splash again, and the next frame hides it once more.
		game.pause().resume();
		assertEquals(View.VISIBLE, splash.getVisibility());
		Game.await(Game.mark(), "nativeOnResume");
		renderer.onDrawFrame(null);
		Game.idle();
		assertEquals("hidden again after a resume", View.INVISIBLE, splash.getVisibility());

		try {
			// The interval is in seconds: 0.05 is 50 ms per frame.
			iglRenderer.setAnimationInterval(0.05);
			renderer.onSurfaceCreated(null, null);
			long start = System.nanoTime();
			renderer.onDrawFrame(null); // early: sleeps twice the time left of 50 ms
			// Right after the surface is made, nearly all 50 ms are left, so the sleep is close to
			// 100 ms; the 80 ms bound leaves slack.
			assertTrue(System.nanoTime() - start >= 80000000L);
			// Sleeping 60 ms runs past the 50 ms interval, so the next frame is late.
			Thread.sleep(60);
			start = System.nanoTime();
			renderer.onDrawFrame(null); // late: no sleep
			assertTrue(System.nanoTime() - start < 40000000L);
		} finally {
			// This restores 60 frames per second in finally, so a failed assertion doesn't leave
			// the slow interval set.
			iglRenderer.setAnimationInterval(1.0 / 60);
		}
	}
}
