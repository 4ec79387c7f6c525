/*
 * EditText that turns off the soft keyboard's full-screen extract UI in all three constructors.
 * When a back-key release arrives before the IME sees it, focus moves to the linked GL surface
 * view and that view is told the keyboard closed. Two nested InputFilters rewrite each inserted
 * span: one keeps only letters, upper-cased, and the other keeps letters, digits and space
 * characters.
 */
package com.evrevel.igl;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class iglEditText extends EditText
{
	public iglEditText( Context pContext )
	{
		super(pContext);
		this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	public iglEditText( Context pContext, AttributeSet pAttrs )
	{
		super(pContext, pAttrs);
		this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	public iglEditText( Context pContext, AttributeSet pAttrs, int pDefStyle )
	{
		super(pContext, pAttrs, pDefStyle);
		this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	private iglGLSurfaceView m_iglGLSurfaceView;

	/**
	 * Must be called before a back key reaches onKeyPreIme, which uses this view directly.
	 */
	public void setiglGLSurfaceView( iglGLSurfaceView iglGLSurfaceView )
	{
		this.m_iglGLSurfaceView = iglGLSurfaceView;
	}

	@Override
	public boolean onKeyPreIme( int pKeyCode, KeyEvent pKeyEvent )
	{
		boolean ret = super.onKeyPreIme( pKeyCode, pKeyEvent );

		// Only the release of back triggers the handoff; the super result is returned unchanged.
		if( pKeyCode == KeyEvent.KEYCODE_BACK && pKeyEvent.getAction() == KeyEvent.ACTION_UP )
		{
			this.m_iglGLSurfaceView.requestFocus();
			this.m_iglGLSurfaceView.onKeyboardClose();
		}

		return ret;
	}
		
	/** The following filters rebuild their input into a new string */
	public static class FriendCodesFilter implements InputFilter
	{
		/**
		 * Reused buffer, emptied on every call; toString returns a new String, so the result never
		 * shares the buffer.
		 */
		StringBuilder m_temp = new StringBuilder(10);

		@Override
		public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
		{
			m_temp.delete( 0, m_temp.length() );

			// Only source[start, end) is examined, so "ab-1c" becomes "ABC".
			for( int i=start; i < end; ++i )
			{
				char currentChar = source.charAt( i );
				if( Character.isLetter( currentChar ) )
				{
					m_temp.append( Character.toUpperCase(currentChar) );
				}
			}

			return m_temp.toString();
		}
	}

	public static class KnightsNameFilter implements InputFilter
	{
		StringBuilder m_temp = new StringBuilder(10);

		@Override
		public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
		{
			m_temp.delete( 0, m_temp.length() );

			// Example: "Sir_Al 2!" becomes "SirAl 2", since underscore and punctuation are neither
			// letter, digit nor space.
			for( int i=start; i < end; ++i )
			{
				char currentChar = source.charAt( i );
				if( Character.isLetterOrDigit( currentChar ) || Character.isSpaceChar( currentChar ) )
				{
					m_temp.append( currentChar );
				}
			}

			return m_temp.toString();
		}
	}
}
