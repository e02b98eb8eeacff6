/*
 * Builds the screen from the shared preferences and writes each change back as soon as it is made.
 * The two checkboxes save booleans that count as true when unset. The delay field saves only text
 * that parses as an int. The dismiss button records the shown message's version so that message
 * stays hidden. battView is a static handle set in onCreate and cleared in onDestroy, so setBatt
 * does nothing while no screen exists.
 */
package com.mideno.gear.huaweifreelace;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

/**
 * The app's screen: the headset's battery level, the settings that the receivers reread from
 * "MyPrefsFile" on every broadcast, and the app server's message. Starts MyReceiverService.
 */
public class MainActivity extends Activity {

    /**
     * Set while the screen is open, so the receivers can show a new level through setBatt.
     */
    private static TextView battView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The same file name and mode the receivers read, so both sides see each other's values;
        // apply() updates the in-memory copy at once and writes to disk later.
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "MyPrefsFile", MODE_PRIVATE);

        battView = findViewById(R.id.batt);
        // Without a stored level the layout's own text stays, so getInt's default of 0 is never
        // shown.
        if (prefs.contains("batt")) {
            setBatt(prefs.getInt("batt", 0));
        }

        bindCheckBox(R.id.aanswer, "aanswer", prefs);
        bindCheckBox(R.id.ahangup, "ahangup", prefs);

        EditText aadelay = findViewById(R.id.aadelay);
        // With no saved delay the field shows 1000, the same default the listener below overwrites
        // on the first valid edit.
        aadelay.setText(String.valueOf(prefs.getInt("aadelay", 1000)));
        aadelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or non-numeric delay is not saved; the stored one stays.
                try {
                    // A number beyond int range, such as 3000000000, also throws here and is
                    // dropped, as is the empty text left while the field is being cleared.
                    prefs.edit().putInt("aadelay", Integer.parseInt(s.toString())).apply();
                } catch (NumberFormatException e) {
                }
            }
        });

        // Shown under the same rule as the service's information notification.
        final String appMessage = prefs.getString("AppMessage", "");
        final int appMessageVersion = prefs.getInt("AppMessageVersion", 0);
        final TextView message = findViewById(R.id.message);
        final Button dismiss = findViewById(R.id.dismiss);
        message.setText(appMessage);
        // Hidden when there is no text or its version is not above the dismissed one:
        // AppMessageVersion 3 with dontShowVersion 2 shows it, while both at 2 keep it hidden.
        if (appMessage.length() == 0 || appMessageVersion <= prefs.getInt("dontShowVersion", 0)) {
            message.setVisibility(View.GONE);
            dismiss.setVisibility(View.GONE);
        }
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the version read when the screen opened, so a later message with a higher
                // version is shown again.
                prefs.edit().putInt("dontShowVersion", appMessageVersion).apply();
                message.setVisibility(View.GONE);
                dismiss.setVisibility(View.GONE);
            }
        });

        // The answer arrives asynchronously; the service is started on the next line without
        // waiting for the grant.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.PROCESS_OUTGOING_CALLS}, 1);

        // On API 26 and later the platform expects a service started this way to call
        // startForeground within a few seconds.
        startForegroundService(new Intent(this, MyReceiverService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so setBatt never writes into a destroyed view and the static field does not keep
        // the finished activity reachable.
        battView = null;
    }

    /**
     * setChecked runs before the listener is attached, so loading the stored value writes nothing
     * back; each later toggle saves under the same key.
     */
    private void bindCheckBox(int id, final String key, final SharedPreferences prefs) {
        CheckBox checkBox = findViewById(id);
        checkBox.setChecked(prefs.getBoolean(key, true));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    /**
     * Formats the level through the batt string resource, so 42 becomes "Battery level: 42%". This
     * touches a view, which Android allows only on the main thread.
     */
    public static void setBatt(Integer batt) {
        if (battView != null) {
            battView.setText(battView.getContext().getString(R.string.batt, batt));
        }
    }
}
