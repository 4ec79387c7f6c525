/*
 * Watches an edit text on behalf of an iglGLSurfaceView. After every edit it sends the whole
 * current text to the view with updateText, not just the changed part. When that view's own edit
 * text reports the Done editor action, it calls onKeyboardClose. beforeTextChanged also stores the
 * text as it was before the edit, but afterTextChanged overwrites it, so m_Text holds the latest
 * text once an edit is complete.
 */
package com.evrevel.igl;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class iglTextInputWraper implements TextWatcher, TextView.OnEditorActionListener {
    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = iglTextInputWraper.class.getSimpleName();

    // ===========================================================
    // Fields
    // ===========================================================

    private final iglGLSurfaceView m_iglGLSurfaceView;

    /**
     * Last text seen; set before each edit and replaced by the full result after it.
     */
    private String m_Text;

    // ===========================================================
    // Constructors
    // ===========================================================

    public iglTextInputWraper(final iglGLSurfaceView piglGLSurfaceView) {
        this.m_iglGLSurfaceView = piglGLSurfaceView;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void afterTextChanged(final Editable pT) {
        // Sends the entire text each time, so a one-character edit to "abc" sends "abcd" and not
        // "d".
        this.m_Text = pT.toString();
        this.m_iglGLSurfaceView.updateText(this.m_Text);
    }

    @Override
    public void beforeTextChanged(final CharSequence pCharSequence, final int pStart, final int pCount, final int pAfter) {
        this.m_Text = pCharSequence.toString();
    }

    @Override
    public void onTextChanged(final CharSequence pCharSequence, final int pStart, final int pBefore, final int pCount) {
    }

    @Override
    public boolean onEditorAction(final TextView pTextView, final int pActionID, final KeyEvent pKeyEvent) {
        // Compares by reference, so actions from any other TextView, and actions other than Done,
        // are ignored.
        if (this.m_iglGLSurfaceView.getiglEditText() == pTextView && pActionID == EditorInfo.IME_ACTION_DONE) {
            this.m_iglGLSurfaceView.onKeyboardClose();
        }
        // Returns false to leave the action unconsumed, so the TextView's default handling of it
        // still runs.
        return false;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private boolean isFullScreenEdit() {
        // Asks the InputMethodManager, reached through the edit text's context, whether the input
        // method is in fullscreen mode.
        final TextView textField = this.m_iglGLSurfaceView.getiglEditText();
        final InputMethodManager imm = (InputMethodManager) textField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isFullscreenMode();
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
}
