package com.evrevel.Knights;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evrevel.igl.Game;
import com.talveren.marketing.controller.MarketingController;
import com.talveren.marketing.util.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game as Android would, with Robolectric in Android's place: binds the store stand-in
 * for the billing intent, as the store app would on a device, creates Knights and takes it to
 * resumed, then prints the screen's view tree and what reached the engine. With CONVERSION_URL set
 * (the conversion server stand-in's address), the game then tracks its conversion there and prints
 * the ad network ids it stored.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchKnights
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(LaunchKnights.class);
		for (Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		Path engineLog = Paths.get(System.getenv("IGL_ENGINE_LOG"));
		Files.deleteIfExists(engineLog);

		// Binds the store stand-in, creates and resumes Knights, and waits until the resume reached the engine.
		Knights knights = Game.start().get();

		System.out.println("Screen:");
		print(knights.getWindow().getDecorView(), "  ");

		System.out.println("Engine log:");
		System.out.print(Files.exists(engineLog) ? Files.readString(engineLog) : "");

		String conversionUrl = System.getenv("CONVERSION_URL");
		if (conversionUrl != null)
		{
			MarketingController.getMarketingInstance().setServerUrl(null, conversionUrl);
			MarketingController.conversionTrackAllNetworks(knights, "GAME-KEY", "SECRET");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MarketingController.getWaitTmer()));
			for (int i = 0; i < 500 && Utils.hasRegisterConversionTracking(knights); i++)
			{
				Thread.sleep(10);
			}
			System.out.println("Ad network ids: " + MarketingController.getAllKeysFromAdNetworks(knights));
		}
	}

	private static void print(View view, String indent)
	{
		String id = "";
		if (view.getId() != View.NO_ID)
		{
			try
			{
				id = " id=" + view.getResources().getResourceEntryName(view.getId());
			}
			catch (Resources.NotFoundException e)
			{
				id = " id=" + view.getId();
			}
		}
		String visibility = view.getVisibility() == View.VISIBLE ? "visible"
				: view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
		System.out.println(indent + view.getClass().getName() + id + " " + visibility);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
