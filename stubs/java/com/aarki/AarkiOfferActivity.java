package com.aarki;

import android.content.Context;

/**
 * Stand-in for the offer-wall ad SDK's screen (see AarkiContact). It keeps the placement asked for
 * and never shows an offer wall.
 */
public class AarkiOfferActivity {
	public static String launchedPlacement;

	public static void launch(Context context, String placement) {
		launchedPlacement = placement;
	}
}
