package com.albetro.QosidahLengkap;

import android.widget.Toast;

final class AudioPlayerToastRunnableB implements Runnable
{
	final Audio370018 owner;
	
	AudioPlayerToastRunnableB(Audio370018 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// The progress dialog is removed before the long failure toast is shown.
		owner.removeDialog(Audio370018.PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
