/*
 * Answers which player a screen uses; the context is not read, and the answer is always STREAM.
 */
package com.albetro.QosidahLengkap;

import android.content.Context;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * The screens play through AudioService, which streams or plays files itself; it is the
	 * only player type of the app.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
