package ru.dalbeza.project1.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives silent pushes; currently does nothing with them.
 */
public class SilentPushReceiver extends BroadcastReceiver {
	/**
	 * Returns at once; nothing in the intent is read or stored.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
	}

}
