/*
 * Receives the alarm broadcast and opens the Alarmalert activity, adding FLAG_ACTIVITY_NEW_TASK
 * because a receiver's context has no activity task to start it in.
 */
package net.bribetra.smartmallmobile.remind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallAlarm extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, Alarmalert.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	};
}
