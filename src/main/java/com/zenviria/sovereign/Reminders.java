/*
 * Keeps a JSON list of due-date reminders in shared preferences, turns each future entry into an
 * alarm aimed at ReminderReceiver, and posts the notifications themselves. replaceAll is the entry
 * point for a new list: it cancels the alarms of the stored list, stores the new one, then
 * schedules from what was stored. Each alarm's request code is its item's index in the list, which
 * is how cancelAll finds the alarms again without knowing their contents.
 */
package com.zenviria.sovereign;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local due-date reminders, scheduled as alarms. */
final class Reminders {
    static final String ACTION_FIRE = "com.zenviria.sovereign.REMINDER";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";
    static final String EXTRA_PUBLIC = "publicBody";
    static final String EXTRA_DUE = "dueId";
    private static final String CHANNEL_ID = "due_reminders";
    private static final String PREFS = "reminders";
    private static final String KEY_ITEMS = "items";
    /**
     * Only the first 60 list entries get alarms, and cancelAll walks the same range, so request
     * codes 0 to 59 are the only ones used.
     */
    private static final int MAX_ALARMS = 60;

    private Reminders() {}

    /**
     * False when the API 33 runtime permission is missing or the user has turned notifications
     * off; with no notification manager it reports true.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        return manager == null || manager.areNotificationsEnabled();
    }

    static void replaceAll(Context context, String itemsJson) {
        JSONArray next;
        // A null list counts as empty; text that is not a JSON array returns early and leaves the
        // stored list and its alarms as they were.
        try { next = new JSONArray(itemsJson == null ? "[]" : itemsJson); }
        catch (JSONException e) { return; }
        // Cancelling has to use the old list before it is overwritten, because its length decides
        // which request codes get cancelled.
        cancelAll(context, read(context));
        prefs(context).edit().putString(KEY_ITEMS, next.toString()).apply();
        scheduleAll(context);
    }

    static void scheduleAll(Context context) {
        createChannels(context);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        if (manager == null) return;
        JSONArray items = read(context);
        long now = System.currentTimeMillis();
        // Non-object entries are skipped but still use up their index, so entry 3 always uses
        // request code 3 even when entry 2 got no alarm.
        for (int i = 0, max = Math.min(items.length(), MAX_ALARMS); i < max; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            long at = item.optLong("at", 0);
            // A missing or zero time, or one already reached, gets no alarm; an item whose at
            // equals the current millisecond is skipped.
            if (at <= now) continue;
            Intent notice = alarmIntent(context).putExtra(EXTRA_TITLE, item.optString("title"))
                    .putExtra(EXTRA_BODY, item.optString("body"))
                    .putExtra(EXTRA_PUBLIC, item.optString("publicBody"))
                    .putExtra(EXTRA_DUE, item.optString("dueId"));
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
            // index, so a rescheduled list does not fire old text.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context, i, notice));
        }
    }

    static void show(Context context, String title, String body) { show(context, title, body, null, null); }

    /**
     * Channels only exist from API 26; the platform accepts creating an existing channel again, so
     * this runs before every schedule and every notification.
     */
    static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        String[][] channels = {
            {CHANNEL_ID, "تذكير الاستحقاقات"},
            {"alerts", "تنبيهات الميزانية والسحب"},
            {"recurring", "القيود المتكررة"},
            {"drafts", "القيود المعلّقة"},
            {"summary", "الملخص الأسبوعي"},
            {"system", "النسخ الاحتياطي"}
        };
        for (String[] c : channels)
            manager.createNotificationChannel(new NotificationChannel(c[0], c[1], NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Posts one notification whose lock-screen form shows only the public text and whose tap opens
     * MainActivity, carrying the due id only when it is made of letters, digits and underscores.
     */
    static void show(Context context, String title, String body, String publicBody, String dueId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !allowed(context)) return;
        createChannels(context);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // The low 31 bits of the clock give a non-negative id, used both as notification id and as
        // the content intent's request code, so notifications posted in different milliseconds
        // neither replace each other nor share an intent.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (dueId != null && dueId.matches("[A-Za-z0-9_]+")) open.putExtra(EXTRA_DUE, dueId);
        // A missing or empty public text falls back to a fixed generic line, so the public version
        // always has text of its own.
        if (publicBody == null || publicBody.isEmpty()) publicBody = "عندك تذكير بالاستحقاقات.";
        Notification.Builder publicVersion = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        publicVersion.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle("موني كود").setContentText(publicBody);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion.build())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, b.build());
    }

    /**
     * Pending intents are matched by action, component and request code, not by extras, so a bare
     * alarm intent finds the alarm scheduled at that index.
     */
    private static void cancelAll(Context context, JSONArray items) {
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        if (manager == null) return;
        for (int i = 0, max = Math.min(items.length(), MAX_ALARMS); i < max; i++)
            manager.cancel(pending(context, i, alarmIntent(context)));
    }

    private static Intent alarmIntent(Context context) {
        return new Intent(context, ReminderReceiver.class).setAction(ACTION_FIRE);
    }

    private static PendingIntent pending(Context context, int requestCode, Intent intent) {
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stored text that does not parse is treated as an empty list, so cancelAll then cancels
     * nothing.
     */
    private static JSONArray read(Context context) {
        try { return new JSONArray(prefs(context).getString(KEY_ITEMS, "[]")); }
        catch (JSONException corrupt) { return new JSONArray(); }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
