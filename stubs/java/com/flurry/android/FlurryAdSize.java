package com.flurry.android;

/** Stand-in for the ad SDK's ad sizes (see FlurryAgent). */
public enum FlurryAdSize {
	FULLSCREEN
}
