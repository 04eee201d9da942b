package com.albetro.QosidahLengkap;

import android.widget.Toast;

final class AudioPlayerToastRunnable implements Runnable
{
	final Audio370017 owner;
	
	AudioPlayerToastRunnable(Audio370017 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// The progress dialog is removed before the long failure toast is shown.
		owner.removeDialog(Audio370017.PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
