/*
 * Reacts to phone-state, outgoing-call, Bluetooth link and battery broadcasts, but only while the
 * stored canShowAds is true and AppLock is false. Phone-state and outgoing-call broadcasts record
 * in the "MyPrefsFile" preferences whether a call is ringing or off hook. The Bluetooth branches
 * read those flags back, so link events act on call state written by earlier broadcasts. When a
 * device whose name contains the model string in the code links during a ringing or active call,
 * the call is answered after aadelay milliseconds; when it unlinks, a notification is posted and
 * an active call is ended. Battery broadcasts for that device store the level and show it as a
 * drawn notification icon.
 */
package com.mideno.gear.huaweifreelace;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Both notification fields are rebuilt on each use: the disconnect and battery branches create
     * a new builder and reset the manager to null before posting.
     */
    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Stays null until a broadcast assigns it; the link branch reloads it from preferences before
     * reading it.
     */
    public Boolean ringing;
    public Boolean offhook = false;
    /**
     * Log tag for the GATT callbacks; other log calls use their own fixed tags.
     */
    public static String TAG = "MyReceiver";

    /**
     * These settings are overwritten from "MyPrefsFile" at the start of every onReceive, and each
     * default there matches the initializer here, so a missing key yields the same value.
     */
    private Boolean aanswer = true;
    private Boolean ahangup = true;
    private Integer aadelay = 1000;
    private Boolean AppLock = false;

    private String AppMessage="";
    private Integer AppMessageVersion=0;
    private Integer dontShowVersion=0;
    /**
     * Set only inside the delayed answer task on this instance, so an instance that never answered
     * keeps 0 and the disconnect check's difference is the full epoch time, well over 1000.
     */
    private long answerTime = 0L;
    private Boolean canShowAds=false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("000000", "alarm received");
        Log.d("000000", "intent received");
        SharedPreferences Pref  = context.getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        aadelay = Pref.getInt("aadelay",1000);
        aanswer = Pref.getBoolean("aanswer",true);
        ahangup = Pref.getBoolean("ahangup",true);
        AppLock = Pref.getBoolean("AppLock", false);
        AppMessage = Pref.getString("AppMessage", "");
        AppMessageVersion = Pref.getInt("AppMessageVersion", 0);
        dontShowVersion = Pref.getInt("dontShowVersion", 0);
        canShowAds = Pref.getBoolean("canShowAds", false);
        // Every branch sits inside these two checks, so with canShowAds false or AppLock true the
        // receiver only loads settings and logs.
        if (canShowAds) {
            if (!AppLock) {
                if (intent.getAction() != null) {
                    Log.d("000000", intent.getAction());
                }
                // Maps the reported call state to the ringing/offhook pair: RINGING gives (true,
                // false), IDLE gives (false, false), OFFHOOK gives (false, true). Any other state
                // adds nothing to the editor, but apply still runs.
                if (intent.getAction() != null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    SharedPreferences sharedPref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // read current state
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        ringing = true;
                        offhook = false;
                        editor.putBoolean("ringing", ringing);
                        editor.putBoolean("offhook", offhook);
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        ringing = false;
                        offhook = false;
                        editor.putBoolean("ringing", ringing);
                        editor.putBoolean("offhook", offhook);
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        ringing = false;
                        offhook = true;
                        editor.putBoolean("ringing", ringing);
                        editor.putBoolean("offhook", offhook);
                    }
                    editor.apply();
                } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                    ringing = false;
                    offhook = true;
                    SharedPreferences sharedPref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("ringing", ringing);
                    editor.putBoolean("offhook", offhook);
                    editor.apply();
                } else if (intent.getAction() != null && intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    SharedPreferences sharedPref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    ringing = sharedPref.getBoolean("ringing", false);

                    final String action = intent.getAction();
                    final BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // autoConnect is false, so this attempts a direct connection once. The
                    // callbacks only log: they start service discovery after connecting and report
                    // battery notifications. The client is closed once its link drops.
                    device.connectGatt(context, false, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            super.onConnectionStateChange(gatt, status, newState);
                            Log.d(TAG, "onConnectionStateChange " + newState);
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                Log.d(TAG, "onConnectionStateChange state connected, triggering discover services " + gatt.discoverServices());
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                gatt.close();
                            }
                        }

                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            super.onServicesDiscovered(gatt, status);

                            Log.d(TAG, "onServicesDiscovered count = " + gatt.getServices().size() + " status=" + ((status == BluetoothGatt.GATT_SUCCESS) ? "success" : "failed"));
                        }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            super.onCharacteristicChanged(gatt, characteristic);
                            Log.d(TAG, "onCharacteristicChanged " + characteristic.getUuid());
                            if (characteristic.getUuid().equals(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"))) {
                                Log.d(TAG, "onCharacteristicChanged battery level at " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                            }
                        }
                    });
                    // action holds the action already matched by the enclosing branch.
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        Log.d("00000001", "connect " + device.getName());
                        // Answering needs all of these: a ringing or off-hook call, aanswer true,
                        // and a device name containing the model string. A null name skips it.
                        if (ringing || offhook) {

                            if (aanswer) {
                                if (device.getName() != null && device.getName().contains("HUAWEI FreeLace")) {
                                    // A missing TelecomManager aborts with an exception before
                                    // anything is scheduled.
                                    final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                    if (tm == null) {
                                        throw new NullPointerException("tm == null");
                                    }
                                    // The Handler binds to the looper of the thread running
                                    // onReceive, and the answer runs aadelay milliseconds later
                                    // (1000 by default).
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            // The timestamp is taken before the permission check,
                                            // so it is set even when answering is skipped for lack
                                            // of permission.
                                            AlarmReceiver.this.answerTime = System.currentTimeMillis();
                                            // From API 28 the public TelecomManager call is used
                                            // and requires ANSWER_PHONE_CALLS; without it the task
                                            // returns silently. Older versions reach the hidden
                                            // getITelephony method of TelephonyManager by
                                            // reflection.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                                                    return;
                                                }
                                                tm.acceptRingingCall();
                                            } else {
                                                try {
                                                    TelephonyManager tm_ = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                                    Class c = Class.forName(tm_.getClass().getName());
                                                    Method m = c.getDeclaredMethod("getITelephony");
                                                    m.setAccessible(true);
                                                    ITelephony telephonyService = (ITelephony) m.invoke(tm_);
                                                    telephonyService.answerRingingCall();
                                                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                                                    // Only the four reflection exceptions are caught and
                                                    // printed; the call simply stays unanswered.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }, aadelay);
                                }
                            }
                        }
                    }
                } else if (intent.getAction() != null && intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    SharedPreferences sharedPref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    offhook = sharedPref.getBoolean("offhook", false);

                    final String action = intent.getAction();
                    final BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        if (device.getName() != null) {
                            Log.d("00000", device.getName());
                        }
                        if (device.getName() != null && device.getName().contains("HUAWEI FreeLace")) {
                            // A disconnect within 1000 ms of answering skips both the notification
                            // and the hang-up. For example, an answer at t and an unlink at t+800
                            // gives 800, which is not above 1000.
                            if (System.currentTimeMillis()-answerTime > 1000) {
                                // Resetting to null forces the block at 269 to run on every post,
                                // fetching the manager and creating the low-importance
                                // "HuaweiFreelace" channel. This is the channel id the builder
                                // posts to.
                                notificationManager = null;

                                Intent notificationIntent = new Intent(MyApp.getAppContext(), MainActivity.class);
                                PendingIntent pendingIntent = PendingIntent.getActivity(MyApp.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                                notificationBuilder = new Notification.Builder(MyApp.getAppContext(), "HuaweiFreelace")
                                        .setLargeIcon(BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.mipmap.icons1))
                                        .setContentTitle("Huawei Freelace Helper")
                                        .setContentText("Manage your Freelace auto connect/disconnect settings")
                                        .setAutoCancel(true)
                                        .setSound(null)
                                        .setContentIntent(pendingIntent);

                                if (notificationManager == null) {
                                    // Configure the notification channel.
                                    notificationManager =
                                            (NotificationManager) MyApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    String name = "HuaweiFreelace";
                                    String id = "HuaweiFreelace";
                                    NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                                    notificationManager.createNotificationChannel(mChannel);
                                }
                                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                                notificationBuilder.setContentText("Manage your Freelace auto connect/disconnect settings");
                                // Notification id 1 is shared with the battery branch, so each
                                // post replaces the other's notification.
                                notificationManager.notify(1, notificationBuilder.build());

                                // The hang-up needs offhook from preferences and ahangup true; the
                                // notification above is posted either way.
                                if (offhook) {
                                    if (ahangup) {
                                        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                        if (tm == null) {
                                            throw new NullPointerException("tm == null");
                                        }
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                                                // Without ANSWER_PHONE_CALLS on API 28+ the method
                                                // returns without ending the call.
                                                return;
                                            }
                                            tm.endCall();
                                        } else {
                                            try {
                                                TelephonyManager tm_ = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                                Class c = Class.forName(tm_.getClass().getName());
                                                Method m = c.getDeclaredMethod("getITelephony");
                                                m.setAccessible(true);
                                                ITelephony telephonyService = (ITelephony) m.invoke(tm_);
                                                telephonyService.endCall();
                                            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                                                // Reflection failures are only printed, leaving the
                                                // call active.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (intent.getAction() != null && intent.getAction().equals("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")) {
                    final BluetoothDevice device =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device.getName() != null && device.getName().contains("HUAWEI FreeLace")) {
                        // A missing extra gives 0, which passes the check below; negative levels
                        // are ignored.
                        Integer battlev = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL",0);
                        if (battlev>-1) {
                            // The level is pushed to MainActivity and saved under "batt" before
                            // the notification is built.
                            MainActivity.setBatt(battlev);
                            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("batt", battlev);
                            editor.apply();
                            // Size 70 and light gray are the drawing parameters for the small icon
                            // set at 344.
                            Bitmap battbit = textAsBitmap(battlev.toString(), 70, Color.LTGRAY);

                            notificationManager = null;

                            Intent notificationIntent = new Intent(MyApp.getAppContext(), MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(MyApp.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                            notificationBuilder = new Notification.Builder(MyApp.getAppContext(), "HuaweiFreelace")
                                    .setLargeIcon(BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.mipmap.icons1))
                                    .setContentTitle("Huawei Freelace Helper")
                                    .setContentText("Manage your Freelace auto connect/disconnect settings")
                                    .setAutoCancel(true)
                                    .setSound(null)
                                    .setContentIntent(pendingIntent);

                            if (notificationManager == null) {
                                // Configure the notification channel.
                                notificationManager =
                                        (NotificationManager) MyApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                String name = "HuaweiFreelace";
                                String id = "HuaweiFreelace";
                                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                                notificationManager.createNotificationChannel(mChannel);
                            }
                            // The small icon is the rendered level bitmap rather than the launcher
                            // drawable used by the disconnect notification.
                            notificationBuilder.setSmallIcon(Icon.createWithBitmap(battbit));
                            notificationBuilder.setContentText("Battery level: " + battlev + "%");
                            // Posting with id 1 replaces any earlier battery or disconnect
                            // notification.
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the text on the top half of a bitmap twice as tall as one text line, then a "%" at 90%
     * size on a second baseline starting halfway across. For example, with ascent -65 and descent
     * 17 at size 70, baseline is 65 and height is (int)(82.5)=82, doubled to 164. The number sits
     * on baseline 65, and the "%" is drawn at size 63 on baseline 130.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        // Adding 0.5 before the int cast rounds a positive measurement to the nearest pixel.
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        height = height*2;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        canvas.drawText(text, 0, baseline, paint);
        paint.setTextSize(textSize*90/100);
        canvas.drawText("%", width/2, baseline*2f, paint);
        return image;
    }
    /**
     * Builds a square bitmap whose side is the larger of the text width and line height, and
     * centres the text horizontally on the first baseline. Adding 0.0f before the cast truncates
     * instead of rounding.
     */
    public static Bitmap textAsSquareBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.0f);
        int height = (int) (baseline + paint.descent() + 0.0f);
        if (width > height) height=width; else if (height>width) width=height;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        // The x offset is half the square minus half the text width. For example, text 40 wide and
        // 50 tall makes the square 50, giving x = 25 - 20 = 5.
        canvas.drawText(text, width/2-(int) (paint.measureText(text) + 0.0f)/2, baseline, paint);
        return image;
    }
}
