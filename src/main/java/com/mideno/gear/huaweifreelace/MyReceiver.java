/*
 * Listens for phone-state and Bluetooth connection broadcasts so that a call is answered when a
 * matching headset connects and ended when it disconnects. Phone-state broadcasts store "ringing"
 * and "offhook" flags in the "MyPrefsFile" preferences. The Bluetooth branches read those flags
 * back, so a connection only answers if a ringing broadcast was stored earlier. The device name
 * must contain "HUAWEI FreeLace" before TelecomManager is asked to answer or end the call.
 * killCall ends a call by reflection instead and reports success as a boolean.
 */
package com.mideno.gear.huaweifreelace;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

public class MyReceiver extends BroadcastReceiver {
    public static String TAG = "MyReceiver";
    /**
     * These fields only mirror the stored flags; each Bluetooth branch reloads its flag from
     * preferences, because the stored values are what link one broadcast to the next.
     */
    public Boolean ringing;
    public Boolean offhook = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals( TelephonyManager.ACTION_PHONE_STATE_CHANGED )) {
            String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Log.d(TAG, "PhoneStateReceiver**Call State="+callState);
            // The Bluetooth branches read this same preferences file, so renaming it in one place
            // breaks the link between broadcasts.
            SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
            // Any other state leaves the stored flags unchanged.
            if(callState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                ringing = true;
                offhook = false;
                Log.d(TAG,"RING: "+ringing);
                // Both flags are written in every handled state, so a stale offhook value from an
                // earlier call cannot survive a new ring.
                editor.putBoolean("ringing", ringing);
                editor.putBoolean("offhook", offhook);
            }
            else if(callState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                ringing = false;
                offhook = false;
                editor.putBoolean("ringing", ringing);
                editor.putBoolean("offhook", offhook);
                Log.d(TAG,"RING: "+ringing);
            }
            else if(callState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                ringing = false;
                offhook = true;
                editor.putBoolean("ringing", ringing);
                editor.putBoolean("offhook", offhook);
                Log.d(TAG,"RING: "+ringing);
            }
            // apply writes asynchronously; when the state matched none of the three cases the
            // editor is empty and nothing stored changes.
            editor.apply();
        }
        else if (intent.getAction().equals( BluetoothDevice.ACTION_ACL_CONNECTED) ){
            SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            // Defaults to false when no phone-state broadcast has been stored yet, so a connection
            // with no recorded ring only logs.
            ringing = prefs.getBoolean("ringing", false);
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (action != null) {
                switch (action) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        Log.d(TAG,"RING: "+ringing);
                        if(ringing){
                            Log.d(TAG, "Dev connected: " + device.getName() + " while ringing");
                            // The match is a case-sensitive substring test, so a name such as
                            // "HUAWEI FreeLace Pro" also qualifies, while a null name skips
                            // answering.
                            if(device.getName() != null && device.getName().contains("HUAWEI FreeLace")){
                                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                Log.d(TAG,"answer now");
                                // A missing telecom service is turned into an exception here
                                // instead of being skipped.
                                if (tm == null)
                                { Log.d(TAG,"tm null");  throw new NullPointerException("tm == null");
                                }
                                // Answering this way needs the ANSWER_PHONE_CALLS permission at
                                // runtime.
                                tm.acceptRingingCall();
                            }
                        }
                        else {
                            Log.d(TAG,"Dev connected: "+device.getName());
                        }
                         break;
                }
            }
            Log.d(TAG, "PhoneStateReceiver **BT Connected ");
        }
        else if (intent.getAction().equals( BluetoothDevice.ACTION_ACL_DISCONNECTED)){
            SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            // Only offhook is checked here, so a disconnect while the phone is merely ringing does
            // not reject the call.
            offhook = prefs.getBoolean("offhook", false);
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (action != null) {
                switch (action) {
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        if(offhook){
                            Log.d(TAG, "Dev disconnected: " + device.getName() + " while oncall");
                            if(device.getName() != null && device.getName().contains("HUAWEI FreeLace")){
                                TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                Log.d(TAG,"answer now");
                                if (tm == null)
                                { Log.d(TAG,"tm null");  throw new NullPointerException("tm == null");
                                }
                                // endCall also needs ANSWER_PHONE_CALLS and hangs up the active
                                // call.
                                tm.endCall();
                            }
                        }
                        else {
                            Log.d(TAG,"Dev disconnected: "+device.getName());
                        }
                        break;
                }
            }
            Log.d(TAG, "PhoneStateReceiver **BT DisConnected ");
        }
        else {
            Log.d(TAG,"PhoneStateReceiver **unexpected intent.action="+intent.getAction());
        }
    }

    // Ends the current call through the hidden ITelephony interface, reached by reflection
    public boolean killCall(Context context) {
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            // getDeclaredMethod searches only the concrete runtime class and not its superclasses,
            // so this lookup needs that exact class to declare getITelephony.
            Class clazz = Class.forName(telephonyService.getClass().getName());
            Method method = clazz.getDeclaredMethod("getITelephony");
            // setAccessible allows the non-public method to be invoked.
            method.setAccessible(true);
            Object telephonyInterface = method.invoke(telephonyService);
            clazz = Class.forName(telephonyInterface.getClass().getName());
            method = clazz.getDeclaredMethod("endCall");
            method.invoke(telephonyInterface);
        } catch (Exception ex) {
            // Any failure along the chain, such as a missing method, denied access or a null
            // interface, lands here and returns false instead of propagating.
            Log.d(TAG, "PhoneStateReceiver **" + ex.toString());
            return false;
        }
        return true;
    }
}
