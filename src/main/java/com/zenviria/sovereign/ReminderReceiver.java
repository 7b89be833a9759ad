/*
 * Receives the reminder alarm broadcast and passes its four string extras, title, body, public
 * text and due, to Reminders.show.
 */
package com.zenviria.sovereign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows the reminder that an alarm scheduled by Reminders.scheduleAll carries. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action returns here, and an absent extra reaches show as null.
        if (!Reminders.ACTION_FIRE.equals(intent.getAction())) return;
        Reminders.show(context, intent.getStringExtra(Reminders.EXTRA_TITLE),
                intent.getStringExtra(Reminders.EXTRA_BODY),
                intent.getStringExtra(Reminders.EXTRA_PUBLIC),
                intent.getStringExtra(Reminders.EXTRA_DUE));
    }
}
