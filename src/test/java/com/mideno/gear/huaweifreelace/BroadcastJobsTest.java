/*
 * Sends broadcasts shaped like the platform's and checks their effects in three places: the
 * preferences file, the text of notification 1, and the shadow TelecomManager's counts of answered
 * and ended calls. Each helper sends a broadcast and then idles the main looper, so every receiver
 * has run before the next line. idleFor advances the clock to fire delayed answers. The receiver
 * registered by the service and the manifest receivers both get every broadcast, which is why one
 * event can add two to a count.
 */
package com.mideno.gear.huaweifreelace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;

/**
 * Call-state, headset and battery broadcasts sent as Android delivers them, to the service's
 * receiver and to the manifest receivers alike.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BroadcastJobsTest.CountingTelecomManager.class,
        instrumentedPackages = "com.mideno.gear.huaweifreelace")
public class BroadcastJobsTest {

    /** Counts the calls answered and ended, which Robolectric's own shadow doesn't record. */
    @Implements(TelecomManager.class)
    public static class CountingTelecomManager extends ShadowTelecomManager {
        /**
         * Static, so the counts are shared by every shadow instance and outlive each test; setUp
         * sets both back to 0.
         */
        static int accepted;
        static int ended;

        @Implementation
        protected void acceptRingingCall() {
            // No call is answered; the call is only counted.
            accepted++;
        }

        @Implementation
        public boolean endCall() {
            ended++;
            // Always reports that the call was ended.
            return true;
        }
    }

    /**
     * The service notification's text when no battery level is shown.
     */
    private static final String DEFAULT_TEXT = "Manage your Freelace auto connect/disconnect settings";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    /**
     * The name set in setUp is what tells this device apart from the other and the nameless
     * devices in the last test.
     */
    private final BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");

    @Before
    public void setUp() {
        shadowOf(headset).setName("HUAWEI FreeLace Pro");
        // The app's clock follows Robolectric's, which starts at 100 ms; a phone's is long past
        // the 1 s gap that a disconnect keeps from the last answer (0 when there was none).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        CountingTelecomManager.accepted = 0;
        CountingTelecomManager.ended = 0;
    }

    private void send(Intent intent) {
        // Receivers run only once the main looper processes the broadcast, hence the idle() after
        // it.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void phoneState(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private void headset(String action) {
        send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
    }

    private void battery(int level) {
        // The action and extra are spelled out as strings because the SDK does not expose them as
        // public constants.
        send(new Intent("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra("android.bluetooth.device.extra.BATTERY_LEVEL", level));
    }

    private void idleFor(long millis) {
        // Advances Robolectric's clock by millis and runs each message that falls due. A delay of
        // 500 ms therefore fires on the step that reaches 500, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void startService() {
        Robolectric.buildService(MyReceiverService.class).create();
    }

    private void grantAnswerPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
    }

    private String notificationText() {
        // Id 1 is the service's foreground notification, which battery and disconnect broadcasts
        // rewrite.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertCallState(boolean ringing, boolean offhook) {
        // The default is the opposite of the expected value, so a missing key fails the check
        // instead of passing by default.
        assertEquals(ringing, prefs.getBoolean("ringing", !ringing));
        assertEquals(offhook, prefs.getBoolean("offhook", !offhook));
    }

    @Test
    public void callStateIsStored() {
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertCallState(true, false);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertCallState(false, true);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertCallState(false, false);
        // An outgoing call goes straight to offhook, with ringing false.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        assertCallState(false, true);
    }

    @Test
    public void headsetConnectWhileRingingAnswersAfterTheDelay() {
        grantAnswerPermission();
        prefs.edit().putInt("aadelay", 500).commit();
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        headset(BluetoothDevice.ACTION_ACL_CONNECTED);
        // MyReceiver answers at once on connect, so its count is the baseline and only the
        // service's delayed answer is measured after it.
        int atOnce = CountingTelecomManager.accepted; // MyReceiver's answer

        // With aadelay 500, nothing more happens at 499 ms, and exactly one more answer comes at
        // 500 ms.
        idleFor(499);
        assertEquals(atOnce, CountingTelecomManager.accepted);
        idleFor(1);
        assertEquals(atOnce + 1, CountingTelecomManager.accepted);
    }

    @Test
    public void gattClientOpenedOnConnectIsClosedWhenItsLinkDrops() {
        startService();
        headset(BluetoothDevice.ACTION_ACL_CONNECTED);
        shadowOf(headset).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The only client opened, get(0), must be closed once its link reports disconnected.
        assertTrue(shadowOf(shadowOf(headset).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void noDelayedAnswerWithoutThePermissionOrWithAutoAnswerOff() {
        // There is no ANSWER_PHONE_CALLS grant yet, so the service's delayed answer must not come.
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        headset(BluetoothDevice.ACTION_ACL_CONNECTED);
        int atOnce = CountingTelecomManager.accepted;
        idleFor(1000);
        assertEquals(atOnce, CountingTelecomManager.accepted);

        grantAnswerPermission();
        // With the grant but aanswer false, the delayed answer still must not come.
        prefs.edit().putBoolean("aanswer", false).commit();
        headset(BluetoothDevice.ACTION_ACL_CONNECTED);
        atOnce = CountingTelecomManager.accepted;
        idleFor(1000);
        assertEquals(atOnce, CountingTelecomManager.accepted);
    }

    @Test
    public void disconnectDuringACallEndsItAndResetsTheNotificationUnlessWithinASecondOfAnAnswer() {
        grantAnswerPermission();
        startService();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        headset(BluetoothDevice.ACTION_ACL_CONNECTED);
        idleFor(1000); // the service answers
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        battery(50);
        // This disconnect comes less than 1 s after the service's answer. The service's receiver
        // therefore neither ends the call nor resets the text, which still shows 50%, and only
        // MyReceiver ends it.
        headset(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals("Battery level: 50%", notificationText());
        assertEquals(1, CountingTelecomManager.ended); // MyReceiver's only

        // Past the 1 s gap, the service's receiver ends the call and restores the default text,
        // and MyReceiver ends it too, taking the count from 1 to 3.
        idleFor(1001);
        headset(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(DEFAULT_TEXT, notificationText());
        assertEquals(3, CountingTelecomManager.ended); // the service's receiver and MyReceiver
    }

    @Test
    public void batteryLevelReachesPrefsScreenAndNotification() {
        startService();
        // The activity must exist before the broadcast so that setBatt finds its view.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        battery(42);

        assertEquals(42, prefs.getInt("batt", 0));
        assertEquals("Battery level: 42%", ((TextView) activity.findViewById(R.id.batt)).getText().toString());
        assertEquals("Battery level: 42%", notificationText());
    }

    @Test
    public void alarmReceiverActsOnlyWithAdConsentAndWithoutLock() {
        grantAnswerPermission();
        // No service runs in this test, so only the manifest receivers act. Without canShowAds,
        // and again with AppLock true, they store no call state.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        assertFalse(prefs.contains("offhook"));
        prefs.edit().putBoolean("canShowAds", true).putBoolean("AppLock", true).commit();
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        assertFalse(prefs.contains("offhook"));

        prefs.edit().putBoolean("AppLock", false).commit();
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        assertCallState(false, true);
        battery(30);
        assertEquals(30, prefs.getInt("batt", 0));
        assertEquals("Battery level: 30%", notificationText());
        headset(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(DEFAULT_TEXT, notificationText());
        assertEquals(2, CountingTelecomManager.ended); // AlarmReceiver and MyReceiver

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        headset(BluetoothDevice.ACTION_ACL_CONNECTED);
        idleFor(1000);
        // One answer comes from MyReceiver at once and one from AlarmReceiver when the delay has
        // passed.
        assertEquals(2, CountingTelecomManager.accepted); // MyReceiver at once, AlarmReceiver after the delay
    }

    @Test
    public void myReceiverAnswersTheHeadsetOnlyAndEndsTheCallOnDisconnect() {
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("Car kit");
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // Neither a device with another name nor one without a name is answered.
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        assertEquals(0, CountingTelecomManager.accepted);
        headset(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals(1, CountingTelecomManager.accepted);

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // A nameless device's disconnect ends nothing.
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        assertEquals(0, CountingTelecomManager.ended);
        headset(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(1, CountingTelecomManager.ended);
        // Ending the call leaves offhook as the last phone-state broadcast set it.
        assertTrue(prefs.getBoolean("offhook", false));
    }
}
