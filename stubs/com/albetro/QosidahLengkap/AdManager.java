package com.albetro.QosidahLengkap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build. Its calls do nothing: no ad is
 * loaded, and the ad container and the screen are left as they are.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void loadBanner(Activity activity, LinearLayout layout)
	{
	}

	public static void reset()
	{
	}
}
