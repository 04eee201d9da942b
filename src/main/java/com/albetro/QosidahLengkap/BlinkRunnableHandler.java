/*
 * Repeats a given Runnable on the main looper. start posts the loop half a second later, each run
 * ticks and then posts itself again, and stop removes the pending post.
 */
package com.albetro.QosidahLengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). start() drops a
 * running loop first, so repeated calls never stack loops.
 */
public class BlinkRunnableHandler
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// The next tick is posted only after this one returns, so a slow tick pushes the
			// following one back.
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkRunnableHandler(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
