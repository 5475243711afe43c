package com.eqdekmkrkblmywap;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad service's SDK, which is not available here: it keeps the calls that
 * MainActivity makes and shows no ad.
 */
public class AdController
{
	private final String appId;

	public AdController(Context context, String appId)
	{
		this.appId = appId;
	}

	public void loadAd()
	{
		Log.i("AdController", "stand-in: no ad loaded for " + appId);
	}
}
