package com.evrevel.igl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Holds the Facebook session across activity recreation: a retained fragment with no view, which
 * iglActivity adds under "facebookFragment" and finds again after a recreation.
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
