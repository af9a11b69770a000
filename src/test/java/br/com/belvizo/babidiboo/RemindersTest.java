/*
 * Checks what the home screens set up on start when the useFirebase preference is on: the push
 * service start, one daily reminder alarm, and the AlarmReceiver notifications that follow,
 * counted in the pushLocal preference. It also checks the remote config defaults log and the
 * analytics events logged around playback. All results are read from Robolectric's records of
 * started services, scheduled alarms, posted notifications and ShadowLog entries. Each test sets
 * preferences before starting a screen, because the screens read them on start.
 */
package br.com.belvizo.babidiboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.support.ZUFirebaseInstance;
import br.com.belvizo.babidiboo.support.notification.AlarmReceiver;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * The notification titles; the pushLocal counter chooses one, so the first reminder posts
     * texts[0] and a counter of 4 posts texts[4].
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final String[] texts = app.getResources().getStringArray(R.array.push_notifications);

    @Test
    public void notificationsOnStartPushTokenAndDailyReminderThatPostsTheFirstText() throws Exception {
        Host.prefs().edit().putBoolean("useFirebase", true).commit();
        // before and after bracket the start, so the trigger time the app computes must lie
        // between the same rule applied to each.
        Calendar before = Calendar.getInstance();
        Host.startHome(MainActivity.class);
        Calendar after = Calendar.getInstance();

        // the system runs the push service the main screen started: it hands out a token
        Intent service = startedService();
        assertEquals(ZUFirebaseInstance.class.getName(), service.getComponent().getClassName());
        // Creating the service and sending it a start command makes it log a refreshed token under
        // the app name tag.
        Robolectric.buildService(ZUFirebaseInstance.class, service).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag(app.getString(R.string.app_name)).stream()
                .anyMatch(l -> l.msg.matches("Refreshed token: \\S+")));

        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // hour 18 of today, the rest of the current time kept; of tomorrow once that has come
        for (Calendar at : new Calendar[] {before, after}) {
            long now = at.getTimeInMillis();
            at.set(Calendar.HOUR_OF_DAY, 18);
            if (at.getTimeInMillis() <= now) at.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertTrue(before.getTimeInMillis() <= alarm.getTriggerAtMs() && alarm.getTriggerAtMs() <= after.getTimeInMillis());

        // the alarm goes off
        alarm.operation.send();
        Host.settle(250);
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals(texts[0], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The sound URI is built from the package name and the raw resource id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.alert, notification.sound.toString());
        assertEquals(R.mipmap.ic_stat_btv, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The counter goes from 0 to 1 after the first reminder is posted.
        assertEquals(1, Host.prefs().getInt("pushLocal", 0));
    }

    @Test
    public void fromTheFifthReminderOnNothingIsPostedOrScheduled() {
        // A counter of 4 means four reminders have gone out, so this receive posts the fifth and
        // raises the counter to 5.
        Host.prefs().edit().putBoolean("useFirebase", true).putInt("pushLocal", 4).commit();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(texts[4], shadowOf(notifications()).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Clearing first makes the size check below see only what the next receive posts.
        notifications().cancelAll();
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
        assertEquals(0, shadowOf(notifications()).size());
        // At 5 the receiver posts nothing and leaves the counter unchanged.
        assertEquals(5, Host.prefs().getInt("pushLocal", 0));

        // Starting home still starts the push service, but with the counter at 5 no alarm is
        // scheduled.
        Host.startHome(MainActivity.class);
        assertEquals(ZUFirebaseInstance.class.getName(), startedService().getComponent().getClassName());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void notificationsOffStartNeitherPushNorReminder() {
        // With the preference left unset, start launches no service of this app and schedules
        // nothing.
        Host.startHome(MainActivity.class);
        assertNull(startedService());
        assertTrue(alarms().isEmpty());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvScreenStartsPushAndSchedulesTheDailyReminderToo() {
        Host.prefs().edit().putBoolean("useFirebase", true).commit();
        Host.startHome(TV2Activity.class);
        assertEquals(ZUFirebaseInstance.class.getName(), startedService().getComponent().getClassName());
        assertEquals(1, alarms().size());
        // The alarm's PendingIntent must target AlarmReceiver, as on the phone.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mainScreenActivatesRemoteConfigDefaults() {
        Host.startHome(MainActivity.class);
        // The tag ends with two spaces, and the logged value must be exactly this product id.
        assertTrue(ShadowLog.getLogsForTag("CONFIG :  ").stream()
                .anyMatch(l -> l.msg.equals("br.com.belvizo.babidiboo.sub.30.1")));
    }

    @Test
    public void playbackEventsCarryArtistAndNameForSubscribersOnly() {
        Host.subscribe();
        MainActivity main = Host.startHome(MainActivity.class).get();
        // The event text is artist, a dash and name, the same format loggedVideo expects.
        String video = main.director.getFirstVideo().getArtist() + " - " + main.director.getFirstVideo().getName();
        // Two seconds let the first video start and end in the simulated player, so both events
        // exist.
        Host.settle(2000);
        assertTrue(loggedVideo("PLAY_START", video));
        assertTrue(loggedVideo("PLAY_END", video));
    }

    @Test
    public void playbackEventsAreNotLoggedWithoutSubscription() {
        Host.startHome(MainActivity.class);
        Host.settle(2000);
        // Only the Firebase tag is checked for the absence of any event starting with "PLAY_".
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("PLAY_")));
    }

    /** The non-billing service the app started last, or null. */
    private Intent startedService() {
        // Takes started services in queue order and returns the first whose component belongs to
        // this app; the ones taken before it, and any without a component, are dropped from the
        // queue.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) return i;
        }
        return null;
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static boolean loggedVideo(String event, String video) {
        // The same text, event name followed by the bundle's printed form, must appear under both
        // log tags.
        String firebase = event + " Bundle[{video=" + video + "}]";
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals(firebase))
                && ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(l -> l.msg.equals(firebase));
    }
}
