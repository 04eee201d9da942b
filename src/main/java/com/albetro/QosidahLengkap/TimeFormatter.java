/*
 * Turns a millisecond count into clock text, dropping leftover milliseconds by integer division.
 */
package com.albetro.QosidahLengkap;

import java.util.Locale;

public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour on. For example, 65000 gives "1:05" and
	 * 3723000 gives "1:02:03".
	 */
	public static String format(int milliseconds)
	{
		int seconds = milliseconds / 1000;
		// Hours never wrap: 90000000 ms gives 25:00:00.
		int hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		// Minutes get no padding here, so 5000 gives 0:05.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
