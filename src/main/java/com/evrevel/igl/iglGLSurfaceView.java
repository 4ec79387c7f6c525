/*
 * Hosts an OpenGL ES 2.0 surface that passes touch, lifecycle, back-button and text events to an
 * iglRenderer, and drives a soft keyboard and splash view through static calls. Input and
 * lifecycle callbacks arrive on the UI thread and, except onDestroy and onSizeChanged, are wrapped
 * in Runnables handed to queueEvent, so the renderer handles them on the rendering thread. The
 * static openIMEKeyboard, updateIMEKeyboard, closeIMEKeyboard and hideSplashScreen post messages
 * to a Handler built in initView, which edits the attached iglEditText and splash view on the
 * thread that constructed the view. The statics point at the most recently constructed instance,
 * and setiglRenderer must be called before events arrive.
 */
package com.evrevel.igl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class iglGLSurfaceView extends GLSurfaceView {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String TAG = iglGLSurfaceView.class.getSimpleName();
	/**
	 * Message codes for sHandler; they are only compared in handleMessage's switch.
	 */
	private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
	private static final int HANDLER_CLOSE_IME_KEYBOARD = 3;
	private static final int HANDLER_HIDE_SPLASH_SCREEN = 4;
	private static final int HANDLER_UPDATE_IME_KEYBOARD = 5;

	/**
	 * Filter selectors sit in the top byte of the input type given to openIMEKeyboard, above the
	 * 24 bits passed to setInputType; for example 0x01<<24 | 0x1 gives setInputType(0x1) with the
	 * generic username filter.
	 */
	private static final int KEYBOARD_FILTER_USERNAME         = 0x01<<24;
	private static final int KEYBOARD_FILTER_GMAIL            = 0x02<<24;
	private static final int KEYBOARD_FILTER_KNIGHTS_CUSTOM   = 0x03<<24;
	private static final int KEYBOARD_FILTER_FRIENDS_CODE     = 0x04<<24;

	// ===========================================================
	// Fields
	// ===========================================================
	private iglRenderer m_iglRenderer;
	/**
	 * Receives soft-keyboard input; null until setiglEditText, and each handler branch that
	 * touches it checks for null first.
	 */
	private iglEditText m_iglEditText;
	/**
	 * Set in initView; the handler uses it only to reach a Context for the input method service.
	 */
	private static iglGLSurfaceView m_iglGLSurfaceView;
	private View m_splashScreen;
	/**
	 * Shared text watcher and editor-action listener, detached and reattached around each
	 * programmatic text change.
	 */
	private static iglTextInputWraper s_iglTextInputWraper;
	/**
	 * Posts from the static keyboard and splash methods; those methods throw NullPointerException
	 * if no view has been constructed yet.
	 */
	private static Handler sHandler;
	/**
	 * Full input type of the last open request, kept because update requests carry no type and
	 * reuse its filter selector.
	 */
	private int m_inputType;

	// ===========================================================
	// Constructors
	// ===========================================================

	public iglGLSurfaceView(Context pContext) {
		super(pContext);
		// The client version has to be set before setRenderer, which setiglRenderer calls later.
		this.setEGLContextClientVersion(2);
		this.initView();
	}

	public iglGLSurfaceView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		this.setEGLContextClientVersion(2);
		this.initView();
	}

	// ===========================================================
	// Methods
	// ===========================================================
	protected void initView() {
		// Lets the view hold focus in touch mode, which the requestFocus in setiglEditText relies
		// on.
		this.setFocusableInTouchMode(true);
		
		// Each new view overwrites these statics, so the static keyboard calls always act on the
		// latest one.
		m_iglGLSurfaceView = this;
		s_iglTextInputWraper = new iglTextInputWraper(this);

		// A Handler built without a Looper binds to the current thread's looper, so messages run
		// on the thread that ran the constructor.
		sHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_OPEN_IME_KEYBOARD:
					// If the edit text cannot take focus, the request is dropped and no keyboard
					// is shown.
					if (m_iglEditText != null && m_iglEditText.requestFocus()) {
						// The watcher is detached while the text is replaced, so the clear and the
						// starting value are not reported as user edits. The last request's filters
						// are dropped too, so they don't act on this request's starting value.
						m_iglEditText.removeTextChangedListener(s_iglTextInputWraper);
						m_iglEditText.setFilters(new InputFilter[0]);
						m_iglEditText.setText("");
						
						iglKeyboardRequest kr = (iglKeyboardRequest)msg.obj;

						m_inputType = kr.input_type;

						// low 24 bits carry the Android input type, the high bits select the filter
						m_iglEditText.setInputType(m_inputType & 0xFFffFF);
						m_iglEditText.append(kr.keyboard_text);
						// Filters are installed after the starting value is in, so that value is
						// kept as given; with max_length 8 and a 12-character value, all 12
						// characters stay.
						m_iglEditText.setFilters( buildFilterArray(kr.max_length, m_inputType & 0xFF000000 ) );
						// Reattached last, so only edits made after this point reach the wrapper.
						m_iglEditText.addTextChangedListener(s_iglTextInputWraper);

						final InputMethodManager imm = (InputMethodManager) m_iglGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(m_iglEditText, 0);
						Log.d("GLSurfaceView", "showSoftInput");
					}
					break;

				case HANDLER_CLOSE_IME_KEYBOARD:
					if (m_iglEditText != null) {
						// Removed before hiding so later typing is not forwarded; only the next
						// open or update reattaches it.
						m_iglEditText.removeTextChangedListener(s_iglTextInputWraper);
						final InputMethodManager imm = (InputMethodManager) m_iglGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(m_iglEditText.getWindowToken(), 0);
						Log.d("GLSurfaceView", "HideSoftInput");
					}
					break;

				case HANDLER_UPDATE_IME_KEYBOARD:
					if (m_iglEditText != null) {
						m_iglEditText.removeTextChangedListener(s_iglTextInputWraper);

						// Unlike the open branch, focus, input type and keyboard visibility are
						// left alone, and the previous filters stay active while the new value is
						// appended, so an earlier LengthFilter can shorten it.
						iglKeyboardRequest kr = (iglKeyboardRequest)msg.obj;
						m_iglEditText.setText("");
						m_iglEditText.append(kr.keyboard_text);
						m_iglEditText.setFilters( buildFilterArray(kr.max_length, m_inputType & 0xFF000000 ) );
						m_iglEditText.addTextChangedListener(s_iglTextInputWraper);
					}
					break;

				case HANDLER_HIDE_SPLASH_SCREEN:
					// INVISIBLE keeps the splash view's layout space, unlike GONE.
					if (m_splashScreen != null)
						m_splashScreen.setVisibility(View.INVISIBLE);
					break;
				}
			}
		};
	}

	/**
	 * Every queued event, onSizeChanged and onDestroy dereference this renderer, so it has to be
	 * set before the view is laid out or touched.
	 */
	public void setiglRenderer(final iglRenderer pGLRenderer) {
		this.m_iglRenderer = pGLRenderer;
		this.setRenderer(this.m_iglRenderer);
	}
	
	public iglEditText getiglEditText() {
		return this.m_iglEditText;
	}
	
	public void setiglEditText(final iglEditText pEditText) {
		this.m_iglEditText = pEditText;
		
		// initView always creates the wrapper first, so in practice only a null edit text skips
		// this wiring.
		if (this.m_iglEditText != null && s_iglTextInputWraper != null) {
			this.m_iglEditText.setOnEditorActionListener(s_iglTextInputWraper);
			this.m_iglEditText.setiglGLSurfaceView(this);
			this.requestFocus();
		}
	}
	
	public void setSplashScreen(final View pSplashScreen) {
		this.m_splashScreen = pSplashScreen;
	}
	
	/**
	 * Unlike the HANDLER_HIDE_SPLASH_SCREEN branch, there is no null check, and this runs on the
	 * caller's thread rather than through sHandler; setSplashScreen must come first.
	 */
	public void setSplashScreenVisabilay(final int pVisable) {
		this.m_splashScreen.setVisibility(pVisable);
	}

	@Override
	public void onResume() {
		super.onResume();
		// super.onResume resumes the rendering thread before the renderer's resume is queued for
		// it.
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				iglGLSurfaceView.this.m_iglRenderer.handleOnResume();
			}
		});
	}

	@Override
	public void onPause() {
		// The pause is queued before super.onPause pauses the rendering thread.
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				iglGLSurfaceView.this.m_iglRenderer.handleOnPause();
			}
		});
		super.onPause();
	}

	public void onDestroy() {
		// Runs directly on the caller's thread, not through queueEvent like the other lifecycle
		// calls.
		this.m_iglRenderer.handleOnDestroy();
	}

	
	public void onKeyboardClose() {
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				iglGLSurfaceView.this.m_iglRenderer.handleKeyboardClosed();
			}
		});
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		// these data are used in ACTION_MOVE and ACTION_CANCEL
		final int pointerNumber = pMotionEvent.getPointerCount();
		// Every pointer's id and position is copied here so the MOVE and CANCEL runnables never
		// read the MotionEvent later on the GL thread.
		final int[] ids = new int[pointerNumber];
		final float[] xs = new float[pointerNumber];
		final float[] ys = new float[pointerNumber];

		for (int i = 0; i < pointerNumber; i++) {
			ids[i] = pMotionEvent.getPointerId(i);
			xs[i] = pMotionEvent.getX(i);
			ys[i] = pMotionEvent.getY(i);
		}

		// ACTION_MASK strips the pointer index so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (pMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// The pointer index sits above ACTION_POINTER_ID_SHIFT (8); action 0x0105 gives index
			// 1, and its masked value 5 is ACTION_POINTER_DOWN.
			final int indexPointerDown = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idPointerDown = pMotionEvent.getPointerId(indexPointerDown);
			final float xPointerDown = pMotionEvent.getX(indexPointerDown);
			final float yPointerDown = pMotionEvent.getY(indexPointerDown);

			// A secondary finger goes to the same handleActionDown as the first, told apart only
			// by its id.
			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					iglGLSurfaceView.this.m_iglRenderer.handleActionDown(idPointerDown, xPointerDown, yPointerDown);
				}
			});
			break;

		case MotionEvent.ACTION_DOWN:
			// there are only one finger on the screen
			final int idDown = pMotionEvent.getPointerId(0);
			final float xDown = xs[0];
			final float yDown = ys[0];

			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					iglGLSurfaceView.this.m_iglRenderer.handleActionDown(idDown, xDown, yDown);
				}
			});
			break;

		case MotionEvent.ACTION_MOVE:
			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					iglGLSurfaceView.this.m_iglRenderer.handleActionMove(ids, xs, ys);
				}
			});
			break;

		case MotionEvent.ACTION_POINTER_UP:
			final int indexPointUp = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int idPointerUp = pMotionEvent.getPointerId(indexPointUp);
			final float xPointerUp = pMotionEvent.getX(indexPointUp);
			final float yPointerUp = pMotionEvent.getY(indexPointUp);

			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					iglGLSurfaceView.this.m_iglRenderer.handleActionUp(idPointerUp, xPointerUp, yPointerUp);
				}
			});
			break;

		case MotionEvent.ACTION_UP:
			// there are only one finger on the screen
			final int idUp = pMotionEvent.getPointerId(0);
			final float xUp = xs[0];
			final float yUp = ys[0];

			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					iglGLSurfaceView.this.m_iglRenderer.handleActionUp(idUp, xUp, yUp);
				}
			});
			break;

		case MotionEvent.ACTION_CANCEL:
			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					iglGLSurfaceView.this.m_iglRenderer.handleActionCancel(ids, xs, ys);
				}
			});
			break;
		}

		// Every event is consumed, including unmatched actions, so the view keeps receiving the
		// rest of each gesture.
		return true;
	}

	public void handleBackButton() {
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				iglGLSurfaceView.this.m_iglRenderer.handleBackButton();
			}
		});
	}


	@Override
	protected void onSizeChanged(final int pNewSurfaceWidth, final int pNewSurfaceHeight, final int pOldSurfaceWidth, final int pOldSurfaceHeight) {
		// Skipped inside layout editing tools.
		if(!this.isInEditMode()) {
			this.m_iglRenderer.setScreenWidthAndHeight(pNewSurfaceWidth, pNewSurfaceHeight);
		}
	}

	/**
	 * Callable from any thread; the request is packed into a message and applied later on
	 * sHandler's thread, so this returns before the keyboard opens.
	 */
	public static void openIMEKeyboard(int input_type, int max_length, String starting_value) {
		Message msg = new Message();
		msg.what = HANDLER_OPEN_IME_KEYBOARD;

		iglKeyboardRequest kr = new iglKeyboardRequest();
		kr.input_type = input_type;
		kr.max_length = max_length;
		kr.keyboard_text = starting_value;

		msg.obj = kr;

		sHandler.sendMessage( msg );
	}

	public static void closeIMEKeyboard() {
		Message msg = new Message();
		msg.what = HANDLER_CLOSE_IME_KEYBOARD;
		sHandler.sendMessage(msg);
	}

	/**
	 * input_type stays 0 here; the handler takes the filter selector from m_inputType instead.
	 */
	public static void updateIMEKeyboard(int max_length, String update_value) {
		Message msg = new Message();
		msg.what = HANDLER_UPDATE_IME_KEYBOARD;

		iglKeyboardRequest kr = new iglKeyboardRequest();
		kr.max_length = max_length;
		kr.keyboard_text = update_value;

		msg.obj = kr;
		
		sHandler.sendMessage(msg);
	}
	public static void hideSplashScreen() {
		Message msg = new Message();
		msg.what = HANDLER_HIDE_SPLASH_SCREEN;
		sHandler.sendMessage(msg);
	}

	/**
	 * Payload for open and update messages.
	 */
	public static class iglKeyboardRequest {
		public int input_type;
		public int max_length;
		public String keyboard_text;
	}


	/**
	 * Pairs the character filter chosen by filter_type with a LengthFilter; max_length 0 means no
	 * limit. filter_type must already be masked to the top byte, and any other value, 0 included,
	 * yields only the length filter. For example (10, KEYBOARD_FILTER_USERNAME) gives the generic
	 * username filter then LengthFilter(10), while (0, 0) gives an empty array.
	 */
	public static InputFilter[] buildFilterArray(int max_length, int filter_type) {
		InputFilter[] filters;

		switch (filter_type) {
			case KEYBOARD_FILTER_USERNAME:
				filters = (max_length == 0) ?
						new InputFilter[] { new LoginFilter.UsernameFilterGeneric() }
						: new InputFilter[] { new LoginFilter.UsernameFilterGeneric(), new InputFilter.LengthFilter(max_length) };
				break;

			case KEYBOARD_FILTER_GMAIL:
				filters = (max_length == 0) ?
						new InputFilter[] { new LoginFilter.UsernameFilterGMail() }
						: new InputFilter[] { new LoginFilter.UsernameFilterGMail(), new InputFilter.LengthFilter(max_length) };
				break;

			case KEYBOARD_FILTER_KNIGHTS_CUSTOM:
				filters = (max_length == 0) ?
						new InputFilter[] { new iglEditText.KnightsNameFilter() }
						: new InputFilter[] { new iglEditText.KnightsNameFilter(), new InputFilter.LengthFilter(max_length) };
				break;

			case KEYBOARD_FILTER_FRIENDS_CODE:
				filters = (max_length == 0) ?
						new InputFilter[] { new iglEditText.FriendCodesFilter() }
						: new InputFilter[] { new iglEditText.FriendCodesFilter(), new InputFilter.LengthFilter(max_length) };
				break;


			default:
				filters = (max_length == 0) ?
						new InputFilter[0]
						: new InputFilter[] { new InputFilter.LengthFilter(max_length) };
		}

		return filters;
	}

		/**
		 * Hands pText to the renderer on the GL thread.
		 */
		public void updateText(final String pText) {
			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					iglGLSurfaceView.this.m_iglRenderer.handleUpdateText(pText);
				}
			});
		}

}
