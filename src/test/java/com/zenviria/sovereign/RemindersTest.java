/*
 * Tests ReminderBridge, the page's RohReminders interface: sync takes a JSON array of reminders
 * and arms alarms for future ones, the fired alarm shows a notification whose tap opens
 * MainActivity on the due id, and requestPermission prompts for notifications and tells the page
 * the answer.
 */
package com.zenviria.sovereign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private MainActivity activity;
    private ReminderBridge reminders;

    @Before
    public void start() {
        activity = Host.start();
        reminders = Host.bridge(activity, "RohReminders");
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Builds the item by string concatenation, so dueId is not escaped and the ids used must
     * contain no quote.
     */
    private static String item(long at, String dueId) {
        return "{\"at\":" + at + ",\"title\":\"Rent\",\"body\":\"Rent is due\",\"publicBody\":\"A due\",\"dueId\":\""
                + dueId + "\"}";
    }

    @Test
    public void syncArmsFutureDuesAndTheAlarmNotifiesWithATapThatOpensTheDue() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        long now = System.currentTimeMillis();
        // One item a minute past and one a minute ahead: only the future one gets an alarm.
        reminders.sync("[" + item(now - 60000, "past") + "," + item(now + 60000, "due_7") + "]");
        assertEquals(1, alarms().size());

        // Sending the alarm's PendingIntent and idling the main looper delivers the broadcast that
        // shows the notification.
        alarms().get(0).operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Rent", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("due_7", tap.getStringExtra("dueId"));
    }

    @Test
    public void malformedJsonLeavesTheEarlierAlarmsAndNullClearsThem() {
        reminders.sync("[" + item(System.currentTimeMillis() + 60000, "a") + "]");
        // Unparseable input leaves the earlier alarm armed, while null cancels it.
        reminders.sync("[{oops");
        assertEquals(1, alarms().size());
        reminders.sync(null);
        assertEquals(0, alarms().size());
    }

    @Test
    public void requestPermissionPromptsAndAnswersThePage() {
        Host.answer(activity, 201, "android.permission.RECORD_AUDIO", false);
        reminders.requestPermission();
        // Notification permission is requested with code 202, after the start prompt was answered.
        assertEquals(202, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.answer(activity, 202, "android.permission.POST_NOTIFICATIONS", true);
        assertEquals("window.__rohNotifResult && window.__rohNotifResult(true)", Host.lastJs(activity));
    }
}
