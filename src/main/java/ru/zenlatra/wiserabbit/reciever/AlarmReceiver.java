/*
 * Takes broadcasts whose action contains wise_rabbit_timer and passes them on inside the app. It
 * reuses the same intent and its extras, changing only the action to the app's alarm action,
 * before sending it through LocalBroadcastManager.
 */
package ru.zenlatra.wiserabbit.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().contains("wise_rabbit_timer"))
        {

            intent.setAction("ru.zenlatra.wiserabbit.alarm");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }
    }

}
