/*
 * Posts the given text as an ongoing, auto-cancelling notification with an empty title and no tap
 * action. The fixed id 1 means each call replaces the previous notification instead of adding
 * another one.
 */
package net.bribetra.smartmallmobile.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import net.bribetra.smartmallmobilehospital.R;

public class PushNatification{
	public static void showNatification(Context context, String content){
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.progress_anim, content, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		CharSequence contentTitle = "";
		CharSequence contentText = content;
		PendingIntent contentIntent = null;
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);		
		notificationManager.notify(1, notification);
	}
}
