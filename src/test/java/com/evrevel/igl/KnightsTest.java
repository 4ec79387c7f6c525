/*
 * Follows Knights from launch through recreation, pause, stop and destroy, and across orientation
 * changes. It checks the view tree, the engine log, and the static state left in the analytics,
 * update, billing and Facebook helpers. Engine calls are matched in the log lines written since a
 * Game.mark, so each phase takes a new mark before it acts.
 */
package com.evrevel.igl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrevel.Knights.Knights;
import com.evrevel.Knights.R;

import net.hockeyapp.android.UpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game's launch and life cycle, and its orientation. */
@RunWith(RobolectricTestRunner.class)
public class KnightsTest {

	@Test
	public void launchCreatesTheScreenAndTheLifeCycleReachesTheEngine() throws Exception {
		long mark = Game.mark();
		ActivityController<Knights> game = Game.start();
		Knights knights = game.get();

		ViewGroup frame = (ViewGroup) ((ViewGroup) knights.findViewById(android.R.id.content)).getChildAt(0);
		// The content frame holds exactly four children in stacking order: the edit text, the GL
		// surface, the browser panel (starting invisible), and the splash on top (visible).
		assertEquals(4, frame.getChildCount());
		assertTrue(frame.getChildAt(0) instanceof iglEditText);
		assertTrue(frame.getChildAt(1) instanceof iglGLSurfaceView);
		assertTrue(frame.getChildAt(2).findViewById(R.id.gree_webview) instanceof WebView);
		assertEquals(View.INVISIBLE, frame.getChildAt(2).getVisibility());
		assertSame(knights.findViewById(R.id.splash), frame.getChildAt(3));
		assertEquals(View.VISIBLE, frame.getChildAt(3).getVisibility());

		// Path calls carry the path in quotes. Only the APK path is compared in full; the others
		// are checked by their last directory name and the closing quote.
		assertEquals("nativeSetApkPath \"" + knights.getApplicationInfo().sourceDir + "\"", Game.await(mark, "nativeSetApkPath"));
		assertTrue(Game.await(mark, "nativeSetInternalAssetPath").endsWith("app_assets\""));
		assertTrue(Game.await(mark, "nativeSetInternalDocPath").endsWith("files\""));
		assertTrue(Game.await(mark, "nativeSetInternalLibPath").endsWith("app_lib\""));
		assertTrue(Game.await(mark, "nativeSetInternalCachePath").endsWith("app_cache\""));
		assertSame(knights, UpdateManager.registered);
		assertTrue(AnalyticsManager.hasInitialized && AnalyticsManager.hasStarted);
		assertNotNull(iglIAPManager.s_Service);

		FacebookHelper helper = iglActivity.m_facebookHelper;
		// Recreation must find the retained fragment again rather than add a second one, so the
		// helper stays the same object and only one fragment is listed.
		game.recreate();
		assertSame(helper, iglActivity.m_facebookHelper);
		assertEquals(1, game.get().getSupportFragmentManager().getFragments().size());

		mark = Game.mark();
		// Pause must reach the engine and end the analytics session. Stop and destroy then clear
		// the update registration and unbind the billing connection.
		game.pause();
		Game.await(mark, "nativeOnPause");
		assertFalse(AnalyticsManager.hasStarted);
		game.stop().destroy();
		Game.await(mark, "nativeOnDestroy");
		assertNull(UpdateManager.registered);
		assertTrue(shadowOf(knights.getApplication()).getUnboundServiceConnections().contains(iglIAPManager.s_ServiceConn));
	}

	@Test
	public void onlyLandscapeShowsTheGame() throws Exception {
		Knights knights = Game.start().get();
		ViewGroup content = (ViewGroup) knights.findViewById(android.R.id.content);
		View frame = content.getChildAt(0);

		Configuration portrait = new Configuration(knights.getResources().getConfiguration());
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		// A portrait configuration swaps the game frame out of the content view. Returning to
		// landscape puts the same frame back and sends a new nativeOnResume, which is awaited from
		// a mark taken before the change.
		knights.onConfigurationChanged(portrait);
		assertFalse(content.getChildAt(0) == frame);

		long mark = Game.mark();
		Configuration landscape = new Configuration(portrait);
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		knights.onConfigurationChanged(landscape);
		assertSame(frame, content.getChildAt(0));
		Game.await(mark, "nativeOnResume");
	}
}
