package com.evrevel.igl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The retained fragment, with no view, that iglActivity adds under "facebookFragment" to keep the
 * Facebook state across activity recreation; iglActivity finds it again after a recreation.
 */
public class FacebookHelper extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
}
