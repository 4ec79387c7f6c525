package com.evrevel.igl;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.evrevel.Knights.Knights;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts Knights as Android does and reads what reached the engine stand-in. */
public final class Game {
	static final Path LOG = Paths.get(System.getenv("IGL_ENGINE_LOG"));

	static InAppBillingStandIn store;

	/**
	 * Binds the store stand-in for the billing intent, as the store app would, then creates and resumes Knights
	 * and waits until the resume reached the engine.
	 */
	public static ActivityController<Knights> start() throws Exception {
		long mark = mark();
		Application app = RuntimeEnvironment.getApplication();
		store = new InAppBillingStandIn(app);
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "Billing"), store);
		ActivityController<Knights> game = Robolectric.buildActivity(Knights.class).setup();
		await(mark, "nativeOnResume");
		return game;
	}

	/** Waits, up to 5 s, until done holds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long mark() throws IOException {
		return Files.exists(LOG) ? Files.size(LOG) : 0;
	}

	/** The engine calls logged since mark. */
	static List<String> since(long mark) throws IOException {
		List<String> lines = new ArrayList<String>();
		if (Files.exists(LOG)) {
			byte[] all = Files.readAllBytes(LOG);
			for (String line : new String(all, (int) mark, all.length - (int) mark, "UTF-8").split("\n")) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/** Waits for the engine call that starts with call, logged since mark, and returns its line. */
	static String await(long mark, String call) throws Exception {
		for (int i = 0; i < 500; i++) {
			idle();
			for (String line : since(mark)) {
				if (line.equals(call) || line.startsWith(call + " ")) {
					return line;
				}
			}
			Thread.sleep(10);
		}
		fail(call + " never reached the engine; it got " + since(mark));
		return null;
	}
}
