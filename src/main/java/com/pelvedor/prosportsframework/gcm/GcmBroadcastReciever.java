/*
 * Receives a push-message broadcast, reads its "message" extra and posts that text as an
 * expandable notification which, when tapped, opens the activity class named in Const. onReceive
 * passes the text to the static sendNotification, which can also be called directly with any
 * context. Every post uses the same notification id, so a newer message replaces the one still
 * shown.
 */
package com.pelvedor.prosportsframework.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelvedor.prosportsframework.R;
import com.pelvedor.prosportsframework.utils.Const;

public class GcmBroadcastReciever extends BroadcastReceiver {
	/**
	 * Reusing this one id in notify makes each new message replace the previous notification
	 * instead of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context inContext, Intent inIntent) {
        Bundle extras = inIntent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(inContext);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        gcm.getMessageType(inIntent);

		// If the extra is absent, message is null and the notification is posted without text.
		String message = extras.getString("message");

		sendNotification(message, inContext);
    }
    
    // Put the message into a notification and post it.
    public static void sendNotification(String msg, Context inContext) {
        NotificationManager mNotificationManager = (NotificationManager)
                inContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent;
        
        try
        {
            // The target activity is resolved by name at runtime; if no such class exists, the
            // method returns and nothing is posted.
            notificationIntent = new Intent(inContext, Class.forName(Const.NOTIFICATION_INTENT_CLASS_NAME));
        }
        catch(java.lang.ClassNotFoundException e)
        {
        	return;
        }
        // Needed because the activity is launched from a receiver context rather than from an
        // activity.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(inContext, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(inContext)
        .setSmallIcon(R.drawable.notification_icon)
        .setContentTitle(Const.NOTIFICATION_HEADER_TEXT)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Tapping the notification both opens the activity and removes the notification.
        mBuilder.setAutoCancel(true);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
