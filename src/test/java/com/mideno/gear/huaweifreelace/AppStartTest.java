/*
 * Checks the activity and the service separately under Robolectric. The first test seeds the
 * preferences, builds MainActivity and drives its widgets, reading results back from the same
 * preferences file. The second creates MyReceiverService alone and inspects its foreground
 * notification.
 */
package com.mideno.gear.huaweifreelace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start and its foreground service. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

    @Test
    public void mainActivityShowsAndSavesSettingsAndStartsTheService() {
        // Version 3 above dontShowVersion 2 makes the message visible, and batt 55 fills the level
        // line.
        prefs.edit().putInt("batt", 55).putString("AppMessage", "Update available")
                .putInt("AppMessageVersion", 3).putInt("dontShowVersion", 2).commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Robolectric only records the start; getNextStartedService returns the intent without
        // creating the service.
        assertEquals(MyReceiverService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.PROCESS_OUTGOING_CALLS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        TextView batt = activity.findViewById(R.id.batt);
        assertEquals("Battery level: 55%", batt.getText().toString());
        // Reaches this screen through the static view set in onCreate.
        MainActivity.setBatt(80);
        assertEquals("Battery level: 80%", batt.getText().toString());

        // An unset key counts as true, so the checkbox starts checked and one click turns it off.
        activity.findViewById(R.id.ahangup).performClick();
        assertFalse(prefs.getBoolean("ahangup", true));
        EditText delay = activity.findViewById(R.id.aadelay);
        delay.setText("2500");
        assertEquals(2500, prefs.getInt("aadelay", 1000));
        // The empty text throws in parseInt, so the stored 2500 stays.
        delay.setText("");
        assertEquals(2500, prefs.getInt("aadelay", 1000));

        TextView message = activity.findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Update available", message.getText().toString());
        // Dismiss stores the message's version, 3, as dontShowVersion.
        activity.findViewById(R.id.dismiss).performClick();
        assertEquals(3, prefs.getInt("dontShowVersion", 0));
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void serviceRunsInTheForegroundWithItsNotification() {
        MyReceiverService service = Robolectric.buildService(MyReceiverService.class).create().get();

        // Id 1 is the notification that BroadcastJobsTest reads for the battery text.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.getLargeIcon());
        assertEquals("Manage your Freelace auto connect/disconnect settings",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
