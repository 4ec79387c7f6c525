/*
 * Checks the soft keyboard bridge: iglGLSurfaceView's static open, update and close calls act on
 * the game's iglEditText, and the test reads back the edit's text and the engine log through
 * Game.mark, await and since. The Before step launches the game for each test and keeps its edit
 * text, and type opens the keyboard with a filter and a limit before appending text as if it were
 * typed.
 */
package com.evrevel.igl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The soft keyboard and its filters. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	/**
	 * Filter codes sit at bit 24 and above, so OR-ing one with TYPE_CLASS_TEXT keeps both parts;
	 * USERNAME is 16777216 and FRIEND_CODE is 67108864.
	 */
	private static final int USERNAME = 1 << 24, GMAIL = 2 << 24, KNIGHTS_NAME = 3 << 24, FRIEND_CODE = 4 << 24;

	private iglEditText edit;

	@Before
	public void start() throws Exception {
		edit = Game.start().get().m_GLSurfaceView.getiglEditText();
	}

	/** Opens the keyboard as the engine does and types text into it; returns what the edit text holds. */
	private String type(int filter, int maxLength, String start, String typed) throws Exception {
		iglGLSurfaceView.openIMEKeyboard(InputType.TYPE_CLASS_TEXT | filter, maxLength, start);
		Game.idle();
		edit.append(typed);
		return edit.getText().toString();
	}

	@Test
	public void eachEditSendsTheWholeTextAndDoneOrBackClosesTheKeyboard() throws Exception {
		long mark = Game.mark();
		assertEquals("Sir", type(0, 0, "Si", "r"));
		assertTrue(edit.hasFocus());
		assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
		assertEquals("nativeUpdateText \"Sir\"", Game.await(mark, "nativeUpdateText"));
		// Exactly one nativeUpdateText appears, carrying "Sir". Setting the starting text "Si"
		// sent nothing; only the append did.
		assertEquals(1, Game.since(mark).stream().filter(l -> l.startsWith("nativeUpdateText")).count());

		iglGLSurfaceView.updateIMEKeyboard(0, "Lady");
		Game.idle();
		mark = Game.mark();
		edit.append("!");
		assertEquals("nativeUpdateText \"Lady!\"", Game.await(mark, "nativeUpdateText"));

		mark = Game.mark();
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Game.await(mark, "nativeKeyboardClosed");
		mark = Game.mark();
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Game.await(mark, "nativeKeyboardClosed");

		iglGLSurfaceView.closeIMEKeyboard();
		Game.idle();
		mark = Game.mark();
		edit.append("?");
		Thread.sleep(200);
		// After closeIMEKeyboard, edits no longer reach the engine. The 200 ms sleep gives any
		// stray nativeUpdateText time to be logged before the check.
		assertFalse(Game.since(mark).stream().anyMatch(l -> l.startsWith("nativeUpdateText")));
	}

	@Test
	public void filtersAndTheLengthLimitActOnEdits() throws Exception {
		// Each filter drops what it disallows: the name filter keeps the space but drops "_" and
		// "!", and the friend code keeps letters only, upper-cased. A limit of 4 cuts "abcdef" to
		// "abcd".
		assertEquals("ab@c.d", type(USERNAME, 0, "", "a b@c.d"));
		assertEquals("a.bcd", type(GMAIL, 0, "", "a.b+c@d"));
		assertEquals("Sir Bob2", type(KNIGHTS_NAME, 0, "", "Sir Bob_2!"));
		assertEquals("ABC", type(FRIEND_CODE, 0, "", "ab1-c"));
		assertEquals("abcd", type(0, 4, "", "abcdef"));
		// the starting text is not cut, only later edits
		assertEquals("abcdef", type(0, 4, "abcdef", "g"));

		// an update keeps the filter of the last open and takes its own length
		type(FRIEND_CODE, 0, "", "");
		// The update keeps FRIEND_CODE from the last open, so "c1de" is filtered to "CDE". The new
		// limit of 3 then stops the text at "ABC".
		iglGLSurfaceView.updateIMEKeyboard(3, "AB");
		Game.idle();
		edit.append("c1de");
		assertEquals("ABC", edit.getText().toString());
	}
}
