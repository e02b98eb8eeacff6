/*
 * Runs the service's app-server check against a local HTTPS server built from the properties file
 * with one setting overridden. Each test then checks what the answer leaves in the preferences and
 * in notification 11. The app handles the answer asynchronously, so the tests poll the preferences
 * or the notification list before asserting. stopServer frees port 8443 after every test so the
 * next one can bind it.
 */
package com.mideno.gear.huaweifreelace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import appserver.AppServer;

/** The app-server check as the service runs it at its start, and the lock. */
@RunWith(RobolectricTestRunner.class)
public class AppServerCheckTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    private final NotificationManager notifications =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private final CountDownLatch answered = new CountDownLatch(1);
    private HttpsServer server;

    /**
     * The executor handles each exchange itself and counts the latch down only after the handler
     * has sent its response. When await returns, the answer has been sent, but the app may not
     * have stored it yet. The test fails if no request arrives within 20 seconds.
     */
    private void startServerAndService(String key, String value) throws Exception {
        Properties settings = AppServer.settings();
        settings.setProperty(key, value);
        server = AppServer.create(settings);
        server.setExecutor(exchange -> {
            exchange.run();
            answered.countDown();
        });
        server.start();
        Robolectric.buildService(MyReceiverService.class).create();
        assertTrue(answered.await(20, TimeUnit.SECONDS));
    }

    /**
     * Polls at most 100 times, 50 ms apart, for about 5 seconds. On timeout it returns silently
     * and leaves the failure to the assertion that follows.
     */
    private void awaitPref(String key) throws InterruptedException {
        for (int i = 0; i < 100 && !prefs.contains(key); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void answerIsStoredAndItsMessagePosted() throws Exception {
        // messageVersion 2 is above dontShowVersion 1, so the message counts as new and
        // notification 11 is expected.
        prefs.edit().putInt("dontShowVersion", 1).commit();
        startServerAndService("messageVersion", "2");
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(11) == null; i++) {
            Thread.sleep(50);
        }

        assertFalse(prefs.getBoolean("AppLock", true));
        assertEquals("A new version of the app is available.", prefs.getString("AppMessage", ""));
        assertEquals(2, prefs.getInt("AppMessageVersion", 0));
        Notification message = shadowOf(notifications).getNotification(11);
        assertEquals("A new version of the app is available.",
                message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void messageNotNewerThanTheDismissedOneIsNotPosted() throws Exception {
        prefs.edit().putInt("dontShowVersion", 1).commit();
        startServerAndService("messageVersion", "1");
        awaitPref("AppMessageVersion");
        // A stored version alone does not show that the notification step has run; the extra 200
        // ms gives a wrongly posted notification time to appear.
        Thread.sleep(200);

        assertNull(shadowOf(notifications).getNotification(11));
    }

    @Test
    public void lockingAnswerMakesTheServiceIgnoreBroadcasts() throws Exception {
        // The server sets lock when the app's reported version is below minVersion, so 46 is meant
        // to lock.
        startServerAndService("minVersion", "46");
        awaitPref("AppLock");
        assertTrue(prefs.getBoolean("AppLock", false));

        // With AppLock true the receivers must skip storing the call state, so offhook stays
        // absent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("offhook"));
    }

    @Test
    public void errorAnswerChangesNoPreference() throws Exception {
        startServerAndService("packageName", "com.example.other");
        // The differing package name makes the server answer 404. A fixed wait is used because no
        // key is expected to appear.
        Thread.sleep(500);

        // Robolectric gives each test an empty preferences store, so a size of 0 means nothing at
        // all was written.
        assertEquals(0, prefs.getAll().size());
        assertNull(shadowOf(notifications).getNotification(11));
    }
}
