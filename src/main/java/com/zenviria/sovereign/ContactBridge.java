package com.zenviria.sovereign;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;

/**
 * Contact picker — launches the OS phone-contact picker for a single
 * contact. Reads no contact list in bulk.
 *
 * The picked result comes back through the activity result (request code
 * PICK_REQUEST); if no picker exists, MainActivity.deliverContact is told
 * at once.
 */
public class ContactBridge {

    static final int PICK_REQUEST = 302;

    private final Activity activity;

    public ContactBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void pick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ACTION_PICK on the phone table: the system picker returns
                // one contact.
                Intent i = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                try {
                    activity.startActivityForResult(i, PICK_REQUEST);
                } catch (ActivityNotFoundException e) {
                    ((MainActivity) activity).deliverContact(null, null, true);
                }
            }
        });
    }
}
