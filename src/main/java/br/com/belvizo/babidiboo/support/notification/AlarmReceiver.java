/*
 * Posts up to five local notifications, one per alarm broadcast, each titled with the next entry
 * of the push_notifications string array. A counter in the package-named shared preferences
 * records which entry comes next. The counter is advanced before the notification is posted, and
 * once it reaches five, later broadcasts do nothing. Tapping a notification opens MainActivity.
 */
package br.com.belvizo.babidiboo.support.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.activities.MainActivity;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Preference key for how many local notifications have already been shown.
     */
    public static String pushLocalKey = "pushLocal";

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        int pushLocal = sharedPref.getInt(pushLocalKey, 0);

        // The count is also used as the index into texts, so the array needs at least five
        // entries; for example, a stored count of 2 shows texts[2] and stores 3.
        if(pushLocal < 5) {
            Intent myIntent = new Intent(context, MainActivity.class);
            // SINGLE_TOP reuses a MainActivity already at the top of the stack instead of starting
            // another.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String[] texts = context.getResources().getStringArray(R.array.push_notifications);
            String text = texts[pushLocal];

            Uri alarmSound = Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(), R.raw.alert));

            // Save that notification as saw!
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(pushLocalKey, pushLocal + 1);
            editor.apply();

            // Every notification is posted with ID 1, so a new one replaces the previous one
            // rather than adding to it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(text);
            builder.setColor(context.getResources().getColor(R.color.yellowgreen));
            builder.setSmallIcon(R.mipmap.ic_stat_btv);
            builder.setSound(alarmSound);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
        }
    }

}
