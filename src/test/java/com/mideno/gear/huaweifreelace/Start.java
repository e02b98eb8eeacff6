/*
 * Launches the activity as the launcher does, then creates the service from the intent the
 * activity recorded. One run thus follows the path from screen to service to server. It waits for
 * notification 11, then prints the visible text of the screen and the title and text of each
 * active notification to standard output. The server is stopped in finally, so port 8443 is freed
 * even when a step throws.
 */
package com.mideno.gear.huaweifreelace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

/**
 * Starts the app in its host, Robolectric, with the stand-in app server: mvn test -Dtest=Start.
 * Not a test; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpsServer server = AppServer.create(AppServer.settings());
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // As Android's launcher does.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // The host's part: create the service that the activity started.
            Robolectric.buildService(MyReceiverService.class, shadowOf(app).getNextStartedService()).create();

            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // Polls at most 100 times, 100 ms apart, for about 10 s; the output is printed whether
            // or not the notification came.
            for (int i = 0; i < 100 && shadowOf(nm).getNotification(11) == null; i++) {
                Thread.sleep(100); // the app server's answer comes on the service's own thread
            }
            System.out.println("== Screen");
            print(activity.getWindow().getDecorView());
            System.out.println("== Notifications");
            for (StatusBarNotification posted : nm.getActiveNotifications()) {
                Notification notification = posted.getNotification();
                System.out.println(posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE, together with all
     * its children. Text views, buttons and fields included, print as class name and text. An
     * empty one prints its hint instead, and one with neither is left out.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A delay field holding "1000" prints as "EditText: 1000"; cleared, it would print its
            // hint.
            CharSequence shown = text.length() > 0 ? text.getText() : text.getHint();
            if (shown != null) {
                System.out.println(text.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
