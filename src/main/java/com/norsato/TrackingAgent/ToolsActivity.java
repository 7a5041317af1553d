/*
 * A tools screen that shows Google Play services status, offers a privacy-mode switch when the
 * device profile allows it, asks for confirmation before deactivating, and opens the Bluetooth and
 * log screens. It also has a hold-to-panic button. `onTouch` records whether the button is held, a
 * `Timer` posts to `mTimerHandler` every 100 ms, and `onPanicTimerCallback` builds up the hold
 * time, draws progress, and starts `PanicService` once three seconds are reached. `onResume` wires
 * up the listeners and the timer, and `onPause` removes them, so no ticks or touches are handled
 * while paused.
 */
package com.norsato.TrackingAgent;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.norsato.core.IntentActions;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.activation.ActivationService;
import com.norsato.core.activation.DeviceProfile;
import com.norsato.core.activation.DeviceProfileFlags;
import com.norsato.core.data.DataModule;
import com.norsato.core.data.PersonalSettings;
import com.norsato.core.panic.PanicService;

import java.util.Timer;
import java.util.TimerTask;

public class ToolsActivity extends NorsatoActivity
        implements View.OnTouchListener {

    private static final String LOG_TAG = "ToolsActivity";


    private DataModule mDataModule;

    /**
     * Written only by `onTouch` and by the panic reset, and read on every timer tick.
     */
    private boolean mPanicButtonDown;

    /**
     * Kept between 0 and 3.0. It rises by 0.1 per tick while the button is held and falls by 0.3
     * per tick otherwise.
     */
    private double mButtonHoldTime;

    /**
     * A new Timer is created on each resume, because a cancelled `java.util.Timer` cannot schedule
     * tasks again.
     */
    private Timer mTimer;


    /**
     * The Handler is tied to the thread that creates the activity, so the callback, which touches
     * views, runs there rather than on the Timer's background thread.
     */
    private Handler mTimerHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            ToolsActivity.this.onPanicTimerCallback();
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable the "Up" button for this activity:
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_tools);
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        onBackPressed();
        return true;
    }


    /**
     * Nothing happens unless the user picks the positive button, which calls `deactivate`.
     */
    public void onDeactivateButtonClicked(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_deactivate)
                .setMessage(R.string.are_you_sure_deactivate)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing.
                    }
                })
                .setPositiveButton(R.string.deactivate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        ToolsActivity.this.deactivate();

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onBluetoothDevicesButtonClicked(View view) {
        startActivity(new Intent(this, BluetoothDevicesActivity.class));
    }

    public void onSendLogButtonClicked(View view) {
        startActivity(new Intent(this, SubmitLogsActivity.class));
    }

    @Override
    protected void onResume() {

        // The status is checked again on every resume, so it reflects changes made while the
        // screen was away.
        checkGoogleServices();

        // Created on the first resume and then reused.
        if (mDataModule == null)
            mDataModule = new DataModule(this);

        DeviceProfile profile = mDataModule.getDeviceProfile();
        PersonalSettings personalSettings = mDataModule.getPersonalSettings();

        View privacyModeSection = findViewById(R.id.uiPrivacyModeSection);

        // 0x2000: device profile allows privacy mode
        if ((profile.getFlags() & DeviceProfileFlags.ALLOW_PRIVACY_MODE) == 0) {

            privacyModeSection.setVisibility(View.GONE);
        }
        else {

            mDataModule.getActivationDetails();

            Switch privacySwitch = (Switch)findViewById(R.id.uiEnablePrivacyMode);
            privacyModeSection.setVisibility(View.VISIBLE);

            // The saved state is set before the listener is attached, so restoring it does not
            // write the settings back.
            privacySwitch.setChecked(personalSettings.getEnablePrivacyMode());

            privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // Settings are re-read when the switch changes, not taken from the copy loaded
                    // in `onResume`, and then committed with the new privacy flag.
                    PersonalSettings settings = mDataModule.getPersonalSettings();
                    settings.setEnablePrivacyMode(b);

                    mDataModule.commitPersonalSettings(settings);
                }
            });
        }


        findViewById(R.id.uiPanicButton).setOnTouchListener(this);
        // The hold state is reset on each resume, so a press in progress when the screen paused
        // does not carry over.
        mButtonHoldTime = 0;
        mPanicButtonDown = false;

        mTimer = new Timer();
        // No initial delay and a 100 ms period. The task only posts a message, and the work runs
        // through the handler.
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                mTimerHandler.sendEmptyMessage(0);
            }
        }, 0, 100);

        super.onResume();
    }




    @Override
    protected void onPause() {

        // Clearing the listeners and cancelling the timer undoes what `onResume` set up. Both are
        // recreated on the next resume.
        findViewById(R.id.uiPanicButton).setOnTouchListener(null);

        Switch privacySwitch =(Switch)findViewById(R.id.uiEnablePrivacyMode);
        privacySwitch.setOnCheckedChangeListener(null);

        mTimer.cancel();

        super.onPause();
    }




    /**
     * Starts `ActivationService` with the deactivate action, then closes this screen straight away
     * without waiting for the result.
     */
    private void deactivate() {

        // Fire up the service:
        Intent intent = new Intent(this, ActivationService.class);
        intent.setAction(IntentActions.ACTION_DEACTIVATE);

        WakefulIntentService.startServiceWakeful(this, intent);


        // Get outta here:
        finish();
    }




    private void checkGoogleServices() {

        TextView uiState = (TextView)findViewById(R.id.uiGooglePlayState);
        TextView uiReason = (TextView)findViewById(R.id.uiGooglePlayReason);

        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status == ConnectionResult.SUCCESS) {
            uiState.setText(R.string.ok);
            uiReason.setText("");
        }
        else {

            uiState.setText(R.string.unavailable);
            // On failure, the numeric status code is formatted into the description string.
            uiReason.setText(String.format(getString(R.string.no_services_desc), status));
        }

    }




    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Permission to panic is checked from a freshly loaded profile on every press. When panic
        // is not allowed, a dialog is shown and `mPanicButtonDown` stays false, so the hold time
        // never builds up.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            DataModule dataModule = new DataModule(this);
            DeviceProfile profile = dataModule.getDeviceProfile();

            // 0x10: device profile allows panic
            if ((profile.getFlags() & DeviceProfileFlags.ALLOW_PANIC) == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.cannot_panic)
                        .setMessage(R.string.cannot_panic_reason)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();

                return false;
            }


            Log.d(LOG_TAG, "Panic button DOWN");
            mPanicButtonDown = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

            Log.d(LOG_TAG, "Panic button UP");
            mPanicButtonDown = false;
        }


        // Returning false leaves the event to the button's own handling.
        return false;
    }




    /**
     * Holding for about 30 ticks (roughly three seconds) reaches 3.0 and fires the panic. Letting
     * go drains faster than holding fills: a hold of 1.5 falls back to 0 in 5 ticks, about half a
     * second.
     */
    private void onPanicTimerCallback() {

        if (mPanicButtonDown) {
            mButtonHoldTime += 0.1;
        }
        else {
            mButtonHoldTime -= 0.3;
        }

        mButtonHoldTime = Math.max(0, mButtonHoldTime);
        mButtonHoldTime = Math.min(3.0, mButtonHoldTime);

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.uiPanicProgress);

        if (mButtonHoldTime <= 0) {

            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setProgress(0);
        }
        else {

            progressBar.setVisibility(View.VISIBLE);
            // The progress bar shows a percentage of the three-second hold. For example, 1.5 gives
            // (1.5 / 3.0) × 100 = 50.
            progressBar.setProgress((int) ((mButtonHoldTime / 3.0) * 100));
        }

        if (mButtonHoldTime >= 3.0) {

            // State is cleared before the service starts, so any tick that arrives before `finish`
            // takes effect sees an idle button and does not fire again.
            mPanicButtonDown = false;
            mButtonHoldTime = 0;

            Intent intent = new Intent(this, PanicService.class);
            intent.setAction(IntentActions.ACTION_PANIC);

            WakefulIntentService.startServiceWakeful(this, intent);
            Log.i(LOG_TAG, "User invoked panic_button.");

            // Close the panel.
            finish();
        }
    }

}
