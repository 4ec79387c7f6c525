/*
 * Base activity that builds a frame of stacked views (hidden edit text, GL surface, in-app
 * browser, splash screen), starts the helper, notification, email, Facebook, analytics and billing
 * services, and forwards lifecycle events to the GL view and those services. onCreate must run
 * first, because onCreateView fills the splash, empty and browser fields that onResume,
 * onBackPressed and onConfigurationChanged read. Callers reach it through the iglHelperListener
 * methods: dialogs are moved onto the UI thread and other work is queued on the GL view. Button
 * taps report their button bit through iglHelper.sendDialogResults, and dismissal on pause or back
 * reports 0.
 */
package com.evrevel.igl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Session;
import com.evrevel.Knights.R;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public abstract class iglActivity
	extends FragmentActivity
	implements iglHelper.iglHelperListener
{
	/**
	 * Most recently created instance, set in onCreate so static code can reach the activity.
	 */
	static public iglActivity m_activity;
	private static Handler mHandler = null;

	protected iglGLSurfaceView m_GLSurfaceView;

	public static final String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";	// Hockey App ID

	public static FacebookHelper m_facebookHelper; // used to store the facebook session in a fragment

	private FrameLayout m_framelayout;
	private View m_SplashScreen;
	private View m_EmptyView;
	private AlertDialog m_AlertDialog;
	private iglBrowser m_browser;
	/**
	 * When true, the next onResume skips re-showing the splash and resumes the GL view directly.
	 * onResume then clears it, so it covers a single resume.
	 */
	public boolean m_blockSplashScreen;

	public static final String TAG = iglActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set first so anything reaching m_activity during the calls below sees this instance.
		m_activity = this;
		m_blockSplashScreen = false;

		this.checkForUpdates();

		// Builds the whole view hierarchy and sets the content view. It has to run before
		// onResume, which reads m_SplashScreen, and before any back press, which consults
		// m_browser.
		m_GLSurfaceView = onCreateView();

		// No alert dialog shown yet
		m_AlertDialog = null;

		iglHelper.init(this, this);
		iglNotificationService.init(this);

		iglEmailMessage.SetActivity(this);

		// find the retained fragment on activity restarts
		FragmentManager fm = getSupportFragmentManager();
		m_facebookHelper = (FacebookHelper) fm.findFragmentByTag("facebookFragment");

		// create the fragment and data the first time
		if (m_facebookHelper == null)
		{
			m_facebookHelper = new FacebookHelper();
			fm.beginTransaction().add(m_facebookHelper, "facebookFragment").commit();
		}
		// Analytics start-up failures are only logged, so billing setup below still runs.
		try {
			AnalyticsManager.initializeSDK(this);
		} catch (Exception e) {
			Log.w(TAG, "Analytics SDK exception error" + e);
		}
		iglIAPManager.StartIInAppBillingService(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		checkForCrashes();

		// The splash comes back only when it was hidden (INVISIBLE) and no block is set. The GL
		// view is hidden meanwhile and resumed in a runnable posted to the UI queue.
		if (m_SplashScreen.getVisibility() == View.INVISIBLE && !m_blockSplashScreen)
		{
			m_SplashScreen.setVisibility(View.VISIBLE);
			m_SplashScreen.requestFocus();

			m_GLSurfaceView.setVisibility(View.INVISIBLE);

			// If focus sits on the empty portrait placeholder, the GL view is not resumed here;
			// onConfigurationChanged resumes it when landscape returns.
			if (getCurrentFocus() != m_EmptyView)
			{

				m_GLSurfaceView.post(new Runnable()
				{
					@Override
					public void run()
					{
						m_GLSurfaceView.setVisibility(View.VISIBLE);
						m_GLSurfaceView.requestFocus();

						m_GLSurfaceView.onResume();
					}
				});
			}
		}
		else
		{
			// Reached when the splash is still visible or a block was set: clear the one-shot
			// block and resume the GL view at once.
			m_blockSplashScreen = false;
			m_GLSurfaceView.onResume();
		}

		// A session is started only after the SDK has initialised and while none is running;
		// onPause ends it under the mirrored condition.
		if(AnalyticsManager.hasInitialized && !AnalyticsManager.hasStarted)
		{
			AnalyticsManager.startSession(this, null);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// An open dialog is dismissed on pause and reported with result 0, the same value the lone
		// Ignore button sends, so the dialog still yields a result.
		if (m_AlertDialog != null && m_AlertDialog.isShowing())
		{
			m_AlertDialog.dismiss();
			m_AlertDialog = null;
			iglHelper.sendDialogResults(0);
		}

		m_GLSurfaceView.onPause();

    	if (AnalyticsManager.hasInitialized && AnalyticsManager.hasStarted)
    	{
    		AnalyticsManager.endSession(this);
    	}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		m_GLSurfaceView.onDestroy();

		// Remove the update listener
		UpdateManager.unregister();
		
		iglIAPManager.StopIInAppBillingService();
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open dialog (result 0). Otherwise, once the splash is gone, the
		// browser gets the key, and only if it did not consume it does the GL view handle it.
		// While the splash is visible back does nothing, and super is never called, so the
		// activity is not finished here.
		if (m_AlertDialog != null && m_AlertDialog.isShowing())
		{
			m_AlertDialog.dismiss();
			m_AlertDialog = null;

			iglHelper.sendDialogResults(0);
		}
		else if (m_SplashScreen.getVisibility() != View.VISIBLE)
		{
			if(!m_browser.onBackButton())
			{
				m_GLSurfaceView.handleBackButton();
			}
		}
	}

	@Override
	public void showDialogOnUiThread(final String pTitle,
			final String pMessage, final int DialogButtons)
	{
		// Callers may be on any thread; the dialog is built and shown on the UI thread.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showDialog(pTitle, pMessage, DialogButtons);
			}
		});
	}

	@Override
	public void runOnGLThread(final Runnable pRunnable)
	{
		// Hands the runnable to the GL surface view's event queue instead of running it on the
		// caller's thread.
		this.m_GLSurfaceView.queueEvent(pRunnable);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Landscape reattaches the full frame and resumes the GL view after it is back on screen.
		// Any other orientation swaps in the empty placeholder, detaching the frame.
		switch(newConfig.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
		{

			setContentView(m_framelayout);
			m_GLSurfaceView.post(new Runnable()
			{
				@Override
				public void run()
				{
					m_GLSurfaceView.setVisibility(View.VISIBLE);
					m_GLSurfaceView.requestFocus();

					m_GLSurfaceView.onResume();
				}
			});
			break;
		}
		default:
			setContentView(m_EmptyView);
			break;
		}
	}

	public iglGLSurfaceView onCreateView()
	{
    	// Children are added in stacking order: edit text at the bottom, then the GL surface, the
    	// browser and the splash on top, so the splash covers everything until it is hidden.
    	ViewGroup.LayoutParams framelayout_params =
    			new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

    	// Now create the FrameLayout
    	m_framelayout = new FrameLayout(this);
    	m_framelayout.setLayoutParams(framelayout_params);

    	// Setup the EditText
    	ViewGroup.LayoutParams edittext_layout_params =
    			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	// Full width and content height; it is handed to the GL view below via setiglEditText.
    	iglEditText edittext = new iglEditText(this);
    	edittext.setLayoutParams(edittext_layout_params);

    	m_framelayout.addView(edittext);

		// Setup the GLSurfaceView
    	iglGLSurfaceView gLSurfaceView= new iglGLSurfaceView(this);
		m_framelayout.addView(gLSurfaceView);

		// ...use a configuration with 0 for all depth/stencil buffer values
		gLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);

		// ...set GLSurfaceView's (Android system) renderer to our own renderer class
		iglRenderer renderer = new iglRenderer();
		gLSurfaceView.setiglRenderer(renderer);

		// Touch Screen Support
		gLSurfaceView.setiglEditText(edittext);

		// add the web view
        LayoutInflater factory = LayoutInflater.from(this);
        final View browserView = factory.inflate(R.layout.browser, null);
        m_framelayout.addView(browserView);

        // The constructor hides the browser view and registers this object as the static browser
        // instance.
        m_browser = new iglBrowser(this, browserView);

        m_SplashScreen = factory.inflate(R.layout.splash, null);
        // The splash is passed to the GL view as well as being added as the top child of the
        // frame.
        gLSurfaceView.setSplashScreen(m_SplashScreen);
        m_framelayout.addView(m_SplashScreen);

        // Set the View
        setContentView(m_framelayout);

        // Placeholder used as the content view in non-landscape orientations; it is never added to
        // the frame.
        m_EmptyView = new View(this);

		return gLSurfaceView;
	}

	/**
	 * DialogButtons is a bit mask. A value of 0 gives a single Ignore button reporting 0.
	 * Otherwise the positive button is the first set of Ok (2), Yes (8) and Retry (0x20); the
	 * negative is No (0x10) or else Abort (0x40); the neutral is Cancel (4) or else Ignore (0x80).
	 * Each button reports its own bit, so 0x18 gives Yes and No, reporting 8 or 16. A nonzero mask
	 * matching none of these bits yields a dialog with no buttons.
	 */
	@Override
	public void showDialog(String title, String message, int DialogButtons)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setMessage(message);
		if (DialogButtons == 0)
		{
			adb.setNeutralButton("Ignore",
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					iglHelper.sendDialogResults(0);
				}
			});
		}
		else
		{
			if ((DialogButtons & 2) != 0)
			{
				adb.setPositiveButton("Ok",
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						iglHelper.sendDialogResults(2);
					}
				});
			}
			else if ((DialogButtons & 8) != 0)
			{
				adb.setPositiveButton("Yes",
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						iglHelper.sendDialogResults(8);
					}
				});
			}
			else if ((DialogButtons & 0x20) != 0)
			{
				adb.setPositiveButton("Retry",
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						iglHelper.sendDialogResults(32);
					}
				});
			}

			if ((DialogButtons & 0x10) != 0)
			{
				adb.setNegativeButton("No",
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						iglHelper.sendDialogResults(16);
					}
				});
			}
			else if ((DialogButtons & 0x40) != 0)
			{
				adb.setNegativeButton("Abort",
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						iglHelper.sendDialogResults(64);
					}
				});
			}

			if ((DialogButtons & 4) != 0)
			{
				adb.setNeutralButton("Cancel",
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						iglHelper.sendDialogResults(4);
					}
				});
			}
			else if ((DialogButtons & 0x80) != 0)
			{
				adb.setNeutralButton("Ignore",
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						iglHelper.sendDialogResults(128);
					}
				});
			}
		}

		// Kept so that onPause and onBackPressed can dismiss it and report 0.
		m_AlertDialog = adb.create();
		m_AlertDialog.show();

		return;
	}

	// =========================================
	// HockeyApp stuff - Updates and Crashes
	// =========================================
	
	// Registered on every resume
	private void checkForCrashes() {
		CrashManager.register(this, HOCKEY_APP_ID);
	}

	private void checkForUpdates() {
		// Registered once from onCreate; onDestroy unregisters it.
		UpdateManager.register(this, HOCKEY_APP_ID);
	}

	// ==================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding any items gives an empty options menu.
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is passed to both billing and the active Facebook session, whatever the
		// request code.
		iglIAPManager.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
}
