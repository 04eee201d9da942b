package com.albetro.QosidahLengkap;

import android.content.Context;

public final class AppInfo
{
	private AppInfo()
	{
	}

	/**
	 * The string resource of the application label, 0 when the label is not a resource.
	 */
	public static int getResource(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The application name: the given label resource, or the label from the package manager when
	 * there is none.
	 */
	public static String getName(Context context, int resource)
	{
		if (resource > 0)
			return context.getString(resource);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
