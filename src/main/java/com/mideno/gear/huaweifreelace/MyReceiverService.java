/*
 * Runs as a foreground service that watches phone-call and Bluetooth broadcasts and acts on one
 * kind of headset, picked out by a device-name substring: if its ACL link comes up while a call is
 * ringing or active, it answers after a set delay; if the link drops during an active call, it
 * ends the call. Battery-level broadcasts redraw the ongoing notification's icon as a percentage.
 * Call state lives in fields and is mirrored into the "MyPrefsFile" preferences, and settings are
 * reread from there on every broadcast. At creation a background thread posts the app identity
 * over TLS trusting one bundled certificate, then stores any returned lock flag and message. A
 * stored lock makes the receiver ignore every broadcast.
 */
package com.mideno.gear.huaweifreelace;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.internal.telephony.ITelephony;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiverService extends Service {

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so onDestroy relies on
     * onCreate having run.
     */
    BroadcastReceiver phoneReceiver;
    /**
     * Set by phone-state broadcasts and mirrored into the "ringing" preference; the ACL-connected
     * branch reloads it from that preference before use.
     */
    public Boolean ringing;
    /**
     * True while a call is active, after an offhook state or an outgoing call. Mirrored into the
     * "offhook" preference, which the ACL-disconnected branch reads back.
     */
    public Boolean offhook = false;
    /**
     * Auto-answer switch, reread from preferences on every broadcast (default true).
     */
    private Boolean aanswer = true;
    /**
     * Auto-hang-up switch, reread on every broadcast (default true).
     */
    private Boolean ahangup = true;
    /**
     * Milliseconds to wait after the headset connects before answering; default 1000.
     */
    private Integer aadelay = 1000;
    /**
     * When true, the receiver returns before handling any broadcast. Loaded from preferences and
     * overwritten by the server response in queryStat.
     */
    private Boolean AppLock = false;
    /**
     * Server message text; an empty string means nothing is shown by checkLockAndMessage.
     */
    private String AppMessage = "";
    /**
     * The message is only posted when this is greater than dontShowVersion, e.g. 3 > 2 shows it
     * but 2 > 2 does not.
     */
    private Integer AppMessageVersion = 0;
    private Integer dontShowVersion = 0;
    /**
     * Shared by onCreate and the receiver so later notify(1, ...) calls can update the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Reused builder for notification id 1; the receiver changes its icon and text and rebuilds
     * it.
     */
    private Notification.Builder notificationBuilder;

    public static String TAG = "MyReceiver";

    /**
     * Time when the delayed auto-answer ran. A disconnect within 1000 ms of it is ignored, so the
     * link dropping around the answer does not hang up the call just answered.
     */
    private long answerTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(phoneReceiver);
    }

    /**
     * Hands out the enclosing service instance to whoever holds this binder.
     */
    public class ReceiverBinder extends Binder {
        public MyReceiverService getService(){
            return MyReceiverService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Cleared so the block below always creates the manager and the channel before
        // startForeground.
        notificationManager = null;

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required by newer Android
        // releases when creating a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new Notification.Builder(getApplicationContext(), "HuaweiFreelace")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icons1))
                .setContentTitle("Huawei Freelace Helper")
                .setContentText("Manage your Freelace auto connect/disconnect settings")
                .setAutoCancel(true)
                .setSound(null)
                .setContentIntent(pendingIntent);

        if(notificationManager == null){
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel must exist before the notification is posted on it; low importance keeps
            // it silent.
            NotificationChannel notificationChannel = new NotificationChannel("HuaweiFreelace", "HuaweiFreelace", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Id 1 is the foreground notification; every later notify(1, ...) replaces it in place.
        startForeground(1, notificationBuilder.build());

        // Cached lock and message values are loaded first, so the receiver and checkLockAndMessage
        // have values before the server answers.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "MyPrefsFile", MODE_PRIVATE);

        AppLock = prefs.getBoolean("AppLock", false);
        AppMessage = prefs.getString("AppMessage", "");
        AppMessageVersion = prefs.getInt("AppMessageVersion", 0);
        dontShowVersion = prefs.getInt("dontShowVersion", 0);

        // Runs on its own thread, so broadcasts may arrive before it finishes and use the cached
        // AppLock.
        queryStat();
        // Create an IntentFilter instance.
        IntentFilter intentFilter = new IntentFilter();

        // Add phone state and bluetooth actions.
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // An outgoing call is treated as an active call, the same as the offhook state.
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Battery level action given as a literal string rather than a framework constant.
        intentFilter.addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED");


        // Set broadcast receiver class instance.
        phoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Settings are reread on every broadcast so changes saved elsewhere take effect
                // without restarting the service.
                final SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                        "MyPrefsFile", MODE_PRIVATE);

                aadelay = prefs.getInt("aadelay", 1000);
                aanswer = prefs.getBoolean("aanswer", true);
                ahangup = prefs.getBoolean("ahangup", true);
                AppLock = prefs.getBoolean("AppLock", false);
                AppMessage = prefs.getString("AppMessage", "");
                AppMessageVersion = prefs.getInt("AppMessageVersion", 0);
                dontShowVersion = prefs.getInt("dontShowVersion", 0);

                // Checked after the reload, so a lock stored by queryStat stops every later
                // broadcast, including call and battery handling.
                if(AppLock) //disable action if locked
                    return;

                // Phone-state broadcasts only record the call state; answering and hanging up
                // happen in the Bluetooth branches.
                if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    final SharedPreferences preferences = context.getSharedPreferences(
                            "MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Ringing sets ringing=true/offhook=false, idle clears both, offhook sets
                    // offhook=true/ringing=false; any other state writes nothing.
                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        ringing = true;
                        offhook = false;
                        editor.putBoolean("ringing", ringing);
                        editor.putBoolean("offhook", offhook);
                    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        ringing = false;
                        offhook = false;
                        editor.putBoolean("ringing", ringing);
                        editor.putBoolean("offhook", offhook);
                    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        ringing = false;
                        offhook = true;
                        editor.putBoolean("ringing", ringing);
                        editor.putBoolean("offhook", offhook);
                    }
                    // apply() writes asynchronously, which is enough since the Bluetooth branches
                    // read these keys in later broadcasts.
                    editor.apply();

                } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                    // Mirrors the offhook state so an outgoing call can also be ended when the
                    // headset disconnects.
                    ringing = false;
                    offhook = true;
                    final SharedPreferences preferences = context.getSharedPreferences(
                            "MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ringing", ringing);
                    editor.putBoolean("offhook", offhook);
                    editor.apply();
                }
                else if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
                    final SharedPreferences preferences = context.getSharedPreferences(
                            "MyPrefsFile", Context.MODE_PRIVATE);
                    //if already ringing at startup
                    ringing = preferences.getBoolean("ringing", false);

                    String action = intent.getAction();
                    // Device that just connected, taken from the broadcast extra.
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Opened for every ACL connection, whatever the device name, with autoConnect
                    // off. The callbacks below log, and close the client once its link drops.
                    bluetoothDevice.connectGatt(context, false, new BluetoothGattCallback() {
                        @Override
                        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                            super.onConnectionStateChange(gatt, status, newState);
                            Log.d(TAG, "onConnectionStateChange "+newState);
                            if(newState == BluetoothProfile.STATE_CONNECTED) {
                                // discoverServices() returns whether discovery started; its result
                                // arrives in onServicesDiscovered.
                                Log.d(TAG, "onConnectionStateChange state connected, triggering discover services " + gatt.discoverServices());
                            }
                            else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // Releases the client when the link drops, since a new one is
                                // opened on each ACL connection.
                                gatt.close();
                            }
                        }
                        @Override
                        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                            super.onServicesDiscovered(gatt, status);
                            // Only logs how many services were found and whether discovery
                            // succeeded.
                            Log.d(TAG, "onServicesDiscovered count = "+gatt.getServices().size()+ " status="+(status==BluetoothGatt.GATT_SUCCESS?"success":"failed"));

                        }
                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            super.onCharacteristicChanged(gatt, characteristic);
                            Log.d(TAG, "onCharacteristicChanged "+characteristic.getUuid());
                            // Compared as a lowercase UUID string; the code reads byte 0 as an
                            // unsigned 8-bit value and logs it as battery level.
                            if("00002a19-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){
                                Log.d(TAG, "onCharacteristicChanged battery level at "+characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
                            }

                        }
                    });

                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        Log.d("00000001", "connect " + bluetoothDevice.getName());

                        // Auto-answer only applies while a call is ringing or already active; a
                        // headset connecting with no call does nothing more.
                        if (ringing || offhook) {

                            // getName() can be null, so it is checked before the substring test
                            // that picks out the headset.
                            if (aanswer && bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("HUAWEI FreeLace")) {
                                final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                if (tm == null) {
                                    throw new NullPointerException("tm == null");
                                }
                                // Created on the receiver's thread, the main thread here, so the
                                // delayed answer runs there too.
                                Handler handler = new Handler();

                                // Runs aadelay ms later, 1000 ms by default, giving the headset
                                // audio route time to come up before answering.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                    // Stamped before the permission check, so even a failed answer
                                    // attempt suppresses hang-up for the next 1000 ms.
                                    answerTime = System.currentTimeMillis();
                                    // From API 28 the public TelecomManager call is used and needs
                                    // ANSWER_PHONE_CALLS; without it the call is left ringing.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                                            return;
                                        }
                                        tm.acceptRingingCall();
                                    } else {

                                        TelephonyManager telMgr = null;
                                        try {

                                            telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                            // Below API 28 the hidden getITelephony method is
                                            // found by reflection on the runtime TelephonyManager
                                            // class and made accessible, and its interface answers
                                            // the call.
                                            Class c = Class.forName(telMgr.getClass().getName());
                                            Method m = c.getDeclaredMethod("getITelephony");
                                            m.setAccessible(true);
                                            ITelephony telephonyService = (ITelephony) m.invoke(telMgr);

                                            telephonyService.answerRingingCall();
                                        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    }
                                }, aadelay);
                            }
                        }
                    }
                }
                else if(intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)){
                    final SharedPreferences preferences = context.getSharedPreferences(
                            "MyPrefsFile", Context.MODE_PRIVATE);
                    //restore the in-call state stored earlier
                    offhook = preferences.getBoolean("offhook", false);

                    String action = intent.getAction();
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        // Example: answered at t=5000 ms, disconnect at 5800 gives 800, not over
                        // 1000, so nothing happens; a disconnect at 6200 gives 1200 and proceeds.
                        if (bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("HUAWEI FreeLace") && (System.currentTimeMillis() - answerTime) > 1000) {
                            // Resets icon and text to the defaults, replacing any battery display,
                            // on every qualifying disconnect, even when no call is ended.
                            notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
                            notificationBuilder.setContentText("Manage your Freelace auto connect/disconnect settings");
                            notificationManager.notify(
                                    1,
                                    notificationBuilder.build());

                            // Only an active call is ended; a call that is still ringing is left
                            // alone.
                            if (offhook && ahangup) {

                                final TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                if (tm == null) {
                                    throw new NullPointerException("tm == null");
                                }

                                // endCall also needs ANSWER_PHONE_CALLS from API 28; without it
                                // the method returns and the call continues.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    tm.endCall();
                                } else {


                                    // Same reflective route as the answer path, calling endCall on
                                    // the hidden interface.
                                    TelephonyManager telMgr = null;
                                    try {

                                        telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                        Class c = Class.forName(telMgr.getClass().getName());
                                        Method m = c.getDeclaredMethod("getITelephony");
                                        m.setAccessible(true);
                                        ITelephony telephonyService = (ITelephony) m.invoke(telMgr);

                                        telephonyService.endCall();
                                    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                else if(intent.getAction().equals("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")){
                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("HUAWEI FreeLace")){
                        // A missing extra yields 0, which is shown; negative values are skipped by
                        // the next check.
                        Integer batt = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", 0);
                        if(batt>-1) {
                            // Hands the level to MainActivity's static setBatt before saving it.
                            MainActivity.setBatt(batt);

                            SharedPreferences battPrefs = getApplicationContext().getSharedPreferences(
                                    "MyPrefsFile", MODE_PRIVATE);
                            SharedPreferences.Editor editor = battPrefs.edit();
                            // Saved under "batt" so the level is available after this broadcast.
                            editor.putInt("batt", batt);
                            editor.apply();

                            // Example: a level of 85 gives "85" drawn at size 70 with a smaller
                            // "%" below it, used as the status-bar icon.
                            Bitmap battbit = textAsBitmap(batt.toString(), 70, Color.LTGRAY);
                            notificationBuilder.setSmallIcon(Icon.createWithBitmap(battbit));
                            notificationBuilder.setContentText("Battery level: "+batt+"%");
                            notificationManager.notify(
                                    1,
                                    notificationBuilder.build());
                        }
                    }
                }
            }
        };

        // Registering the receiver.
        registerReceiver(phoneReceiver, intentFilter);

    }
    /**
     * Draws the text on a top line and a 90%-size "%" on a second line, in a bitmap twice the text
     * height. Example: ascent -60 and descent 15 give baseline 60 and height 75, so the bitmap is
     * 150 tall and "%" sits at y=120, starting at half the text width.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);

        paint.setTextSize(textSize*90/100);
        canvas.drawText("%", width/2, baseline*2, paint);

        return image;
    }

    /**
     * Makes a square bitmap whose side is the larger of text width and height, with the text
     * centered horizontally and aligned to the top. Example: width 40 and height 75 give a 75×75
     * image with x = 37 − 20 = 17, using integer division.
     */
    public static Bitmap textAsSquareBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent(); // ascent() is negative
        // Adding 0.0 means the cast truncates, unlike the rounding in textAsBitmap.
        int width = (int) (paint.measureText(text) + 0.0f);
        int height = (int) (baseline + paint.descent() + 0.0f);
        int image_dim = width>height?width:height;
        Bitmap image = Bitmap.createBitmap(image_dim, image_dim, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, (image_dim/2)-(width/2), baseline, paint);
        return image;
    }
    /**
     * Builds a TLS context whose trust store holds only the certificate read from the named asset,
     * so only server chains ending in it are accepted. Any failure is logged and null is returned;
     * in queryStat the exception from using null is caught by its catch-all, so no request is
     * sent.
     */
    private static SSLContext buildSslContext(Context context) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().getAssets().open("alexaDebugHttpsServerCert.crt");
            Certificate ca = null;

            BufferedInputStream bis = new BufferedInputStream(caInput);
            try {
                ca = cf.generateCertificate(bis);
            } finally {
                // Closed in finally so the asset stream is released even if parsing throws.
                bis.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initializes an empty keystore, which must happen before an entry
            // can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException | KeyManagementException | CertificateException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void queryStat() {
        // Network I/O cannot run on Android's main thread, so the whole request runs on this
        // thread.
        Thread statThread = new Thread(new Runnable() {
            public void run() {

                String appName = getApplicationContext().getPackageName();
                int versionCode = 0;
                try {
                    // Stays 0 if the package lookup fails, and 0 is then sent as the version.
                    versionCode = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Accepts only an exact match on one host name; any other name fails the
                // handshake.
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        //App appServer hostname check
                        if (hostname.equals("appserver.example"))
                            return true;

                        return false;
                    }
                };


                URL url = null;
                HttpsURLConnection con = null;
                InputStream is = null;

                try {

                    SSLContext sslContext = buildSslContext(getApplicationContext());
                    url = new URL("https://appserver.example:8443/queryStat");
                    con = (HttpsURLConnection) url.openConnection();

                    // Both the pinned socket factory and the host name check must be set before
                    // the output stream is opened, because that opens the connection.
                    con.setSSLSocketFactory(sslContext.getSocketFactory());
                    con.setHostnameVerifier(hostnameVerifier);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(true);

                    JSONObject jsonRequest = new JSONObject();
                    // Body is a JSON object with the app version code and package name.
                    jsonRequest.put("appVersion", versionCode);
                    jsonRequest.put("packageName", appName);

                    //Send request
                    OutputStream wr = con.getOutputStream();
                    // getBytes() uses the platform default charset, which is UTF-8 on Android and
                    // matches the declared content type.
                    byte[] input = jsonRequest.toString().getBytes();
                    wr.write(input, 0, input.length);
                    wr.flush();
                    wr.close();

                    //Get Response
                    if (con.getErrorStream() != null) {
                        is = con.getErrorStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            // Lines are joined with '\r', so a multi-line JSON body still parses.
                            response.append('\r');
                        }
                        rd.close();
                        is.close();
                    } else {
                        is = con.getInputStream();
                        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuffer response = new StringBuffer();
                        while ((line = rd.readLine()) != null) {
                            response.append(line);
                            response.append('\r');
                        }
                        rd.close();
                        is.close();

                        // Only a body that parses as JSON is used; each of lock, message and
                        // messageVersion is optional, and a missing key keeps the stored value.
                        if (isJson(response.toString())) {


                            Log.d(TAG, response.toString());

                            JSONObject jObject = new JSONObject(response.toString());

                            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                                    "MyPrefsFile", MODE_PRIVATE);

                            SharedPreferences.Editor editor = prefs.edit();

                            if (jObject.has("lock")) {
                                AppLock = jObject.getBoolean("lock");
                                editor.putBoolean("AppLock", AppLock);
                            }
                            if (jObject.has("message")) {
                                AppMessage = jObject.getString("message");
                                editor.putString("AppMessage", AppMessage);
                            }
                            if (jObject.has("messageVersion")) {
                                AppMessageVersion = jObject.getInt("messageVersion");
                                editor.putInt("AppMessageVersion", AppMessageVersion);
                            }
                            editor.apply();

                            // Runs on this background thread, after the new values are set in
                            // fields and queued in preferences.
                            checkLockAndMessage();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Each close has its own try, so a stream or connection that was never
                        // opened does not stop the other cleanup.
                        is.close();
                    } catch (Throwable e) {
                    }
                    try {
                        con.disconnect();
                    } catch (Throwable e) {
                    }
                }
            }
        });
        statThread.start();
    }
    /**
     * Posts the server message as notification id 11 on channel "11" when the text is non-empty
     * and its version is newer than dontShowVersion, unless id 11 is already showing.
     */
    public void checkLockAndMessage() {

        if(AppMessage.length() > 0 && AppMessageVersion > dontShowVersion){

            NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);


            NotificationChannel channel2 = new NotificationChannel("sample_channel_02",
                    "sample_channel_02", NotificationManager.IMPORTANCE_LOW);

            nm.createNotificationChannel(channel2);

            Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
            // Full-screen intent opens MainActivity; high-priority channels can show it as a
            // heads-up or full-screen alert.
            PendingIntent fullScreenIntent = PendingIntent.getActivity(
                    this.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this.getApplicationContext(), "11")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("HuaweiFreelace INFORMATION !")
                            .setContentText(AppMessage)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_STATUS)
                            .setColorized(true)
                            .setColor(Color.WHITE)
                            .setAutoCancel(true)
                            .setSound(null)
                            .setFullScreenIntent(fullScreenIntent, true);

            // Scans the app's active notifications for id 11 so a message already on screen is not
            // posted again.
            StatusBarNotification[] activeNotifications = nm.getActiveNotifications();

            Boolean notificationAlreadySet = false;

            for (StatusBarNotification item : activeNotifications)
            {
                if (item.getId() == 11)
                {
                    notificationAlreadySet = true;
                }
            }

            if(!notificationAlreadySet) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Channel "11" must exist with high importance before notify, because the builder
                // posts on that channel id.
                NotificationChannel channel = new NotificationChannel("11", "HuaweiFreelaceInfo", importance);
                channel.setDescription("HuaweiFreelace Info");
                nm.createNotificationChannel(channel);

                nm.notify(11, builder.build());
            }

        }

    }
    /**
     * Returns true if the string parses as a JSON object or, failing that, as an array. Example:
     * "[1]" fails as an object but passes as an array, so true; "ok" fails both, so false.
     */
    public boolean isJson(String Json) {
        try {
            new JSONObject(Json);
        } catch (JSONException ex) {
            try {
                new JSONArray(Json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
}
