package com.evrevel.Knights;

import com.evrevel.igl.iglActivity;

/**
 * The game's activity: the one Android starts and notifications open.
 */
public class Knights extends iglActivity
{
	static
	{
		// The engine must be loaded before iglActivity.onCreate calls iglHelper.init.
		System.loadLibrary("knights");
	}
}
