/*
 * Confirms a check-in for one check-in definition. While a user safety timer is running, it shows
 * the countdown instead and lets the user cancel the timer. Each resume reads the definition id
 * from the launching intent and reloads the definition through DataModule. initializeUi then picks
 * the visible sections from the definition's option bits and its unexpired timer. Check-in and
 * check-out requests go to CheckinService as wakeful intents while a progress dialog is shown.
 * mReceiver is registered in onResume and unregistered in onPause; it catches the completion
 * broadcasts, clears that dialog and shows a result alert that closes the screen.
 */
package com.norsato.TrackingAgent;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.checkin.CheckinDefinition;
import com.norsato.core.checkin.CheckinOptions;
import com.norsato.core.checkin.CheckinService;
import com.norsato.core.checkin.SafetyTimer;
import com.norsato.core.data.DataModule;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ConfirmCheckInActivity extends NorsatoActivity
{
    private final Logger Log = Logger.getLogger(ConfirmCheckInActivity.class);

    public ConfirmCheckInActivity()
    {

    }


    /**
     * Reloaded on every resume by initializeProperties, which must run before initializeUi because
     * initializeUi reads this definition's options and safety timer.
     */
    private CheckinDefinition mCheckInDefinition;
    /**
     * Taken from the launching intent; performCheckIn and performCheckOut reload the definition by
     * this id instead of reusing mCheckInDefinition.
     */
    private String mCheckInDefinitionId;
    private TextView mCancelLink;
    private TextView mTimerText;
    /**
     * Set while a check-in or check-out request is in flight, and cleared by whichever of onPause
     * or onCheckinComplete runs first.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Replaced by initializeUi on each resume and cancelled in onPause, so ticks never update the
     * view while the screen is paused.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * One handler serves both completion actions; the boolean passed on tells onCheckinComplete
     * whether the result came from a check-out, which cancels the safety timer.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String messageType = intent.getAction();

            if( IntentActions.ACTION_CHECKIN_COMPLETE.equals(messageType) || IntentActions.ACTION_CHECKOUT_COMPLETE.equals(messageType) )
            {
                onCheckinComplete(intent, IntentActions.ACTION_CHECKOUT_COMPLETE.equals(messageType));
            }
        }
    };
    /**
     * Recreated on every resume in initializeProperties.
     */
    private DataModule mDataModule;


    /**
     * Finds the view once and caches it; this only works after setContentView in onCreate has
     * inflated the layout.
     */
    private TextView getCancelLink()
    {
        if( mCancelLink == null )
        {
            mCancelLink = (TextView)findViewById(R.id.uiCancelSafetyTimer);
        }

        return mCancelLink;
    }

    private TextView getTimerText()
    {
        if( mTimerText == null )
        {
            mTimerText = (TextView)findViewById(R.id.uiTimeRemainingText);
        }

        return mTimerText;
    }

    /**
     * Trimmed, so a message of only spaces becomes an empty string, which performCheckIn still
     * sends.
     */
    private String getMessageText()
    {
        EditText messageText = (EditText)findViewById(R.id.uiEnterMessageText);

        return messageText.getText().toString().trim();
    }

    /**
     * The picker's int value is narrowed to short because performCheckIn sends it as a Short
     * extra.
     */
    private Short getSelectedHours()
    {
        NumberPicker hoursPicker = (NumberPicker)findViewById(R.id.uiSafetyTimerHours);
        return (short)hoursPicker.getValue();
    }

    private Short getSelectedMinutes()
    {
        NumberPicker minutesPicker = (NumberPicker)findViewById(R.id.uiSafetyTimerMinutes);
        return (short)minutesPicker.getValue();
    }

    /**
     * Each show helper switches its section between VISIBLE and GONE, so hidden sections take up
     * no layout space.
     */
    private void showNoOptionsSection( Boolean show )
    {
        View noOptionsSection = findViewById(R.id.uiNoOptionsSection);
        noOptionsSection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showMessageSection( Boolean show )
    {
        View messageSection = findViewById(R.id.uiMessageSection);
        messageSection.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    private void showStartTimer( Boolean show )
    {
        View cancelSection = findViewById(R.id.uiStartTimerSection);
        cancelSection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showCancelTimer( Boolean show )
    {
        View cancelSection = findViewById(R.id.uiCancelTimerSection);
        cancelSection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showCheckInSection( Boolean show )
    {
        View checkinSection = findViewById(R.id.uiCheckInSection);
        checkinSection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_confirm_check_in);
    }

    /**
     * Dismissing the dialog here keeps it from outliving the window. Because the receiver is
     * unregistered below, a completion broadcast that arrives while the screen is paused is not
     * received.
     */
    @Override
    protected void onPause()
    {
        if( mProgressDialog != null && mProgressDialog.isShowing() )
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // initializeUi starts a new countdown on the next resume
        if( mCountDownTimer != null )
        {
            mCountDownTimer.cancel();
        }

        super.onPause();

        // Undoes the single registration made in onResume, so registrations and removals stay
        // paired.
        unregisterReceiver(mReceiver);
    }

    /**
     * Registers the receiver, then rebuilds all state and UI from freshly loaded data each time
     * the activity comes to the front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION_CHECKOUT_COMPLETE);
        filter.addAction(IntentActions.ACTION_CHECKIN_COMPLETE);
        registerReceiver(mReceiver, filter);

        initializeProperties();
        initializeUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch( item.getItemId() )
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeProperties()
    {
        mCheckInDefinitionId = getIntent().getStringExtra(IntentExtraKeys.EXTRA_CHECK_IN_DEFINITION_ID);
        mDataModule = new DataModule(this);
        mCheckInDefinition = mDataModule.getCheckInDefinition(mCheckInDefinitionId);
    }

    /**
     * A timer counts as active only when all three hold: the user-timer option is set, a timer is
     * stored, and its expiry is not yet past. Active and inactive states show mutually exclusive
     * sections.
     */
    private void initializeUi()
    {
        int options = mCheckInDefinition.getOptions();
        // A nonzero AND with a flag means that option is set, whatever other bits options holds.
        Boolean messageEnabled = (options & CheckinOptions.CHECKIN_OPTIONS_ALLOW_USER_DATA) > 0;
        Boolean timerEnabled = (options & CheckinOptions.CHECKIN_OPTIONS_ALLOW_USER_TIMER) > 0;

        SafetyTimer activeSafetyTimer = mCheckInDefinition.getSafetyTimer();

        if( timerEnabled )
        {
            if( activeSafetyTimer != null )
            {
                Date currentDate = new Date();

                // An expired timer is treated as absent, so the screen falls back to offering a
                // new check-in.
                if( activeSafetyTimer.getExpiryDate().before(currentDate) )
                {
                    activeSafetyTimer = null;
                }
            }
        }
        else
        {
            // A stored timer is ignored when the definition does not allow user timers.
            activeSafetyTimer = null;
        }

        Boolean timerActive = activeSafetyTimer != null;

        setTitle(timerActive ? R.string.check_in_status : R.string.confirm_check_in);
        // With neither option enabled, the screen shows only the no-options notice and the
        // check-in section.
        showNoOptionsSection(!messageEnabled && !timerEnabled);
        showCheckInSection(!timerActive);
        showCancelTimer(timerActive);

        if( timerActive )
        {
            getCancelLink().setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    performCheckOut();
                }
            });

            // Milliseconds left until expiry. The value is positive at the time of the check
            // above, because expired timers were discarded.
            long remainingTimeMS = activeSafetyTimer.getExpiryDate().getTime() - System.currentTimeMillis();

            mCountDownTimer = new CountDownTimer(remainingTimeMS, 1000)
            {
                public void onTick(long millisUntilFinished)
                {
                    // Hours, minutes and seconds are each converted from the full remaining time,
                    // and only minutes and seconds are wrapped mod 60. For example, 3,723,000 ms
                    // gives hours 1, minutes 62 % 60 = 2 and seconds 3723 % 60 = 3, shown as
                    // 01:02:03.
                    long timerSecond = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                    long timerMinute = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
                    long timerHour = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);

                    timerMinute %= 60;
                    timerSecond %= 60;

                    String timerText = String.format("%1$02d:%2$02d:%3$02d", timerHour, timerMinute, timerSecond);
                    getTimerText().setText(timerText);
                }

                public void onFinish()
                {
                    // When the countdown reaches zero the screen closes rather than switching to
                    // the check-in state.
                    finish();
                }
            };

            mCountDownTimer.start();
        }
        else
        {
            // Only without an active timer are the message and start-timer sections offered, each
            // according to its own option bit.
            showMessageSection(messageEnabled);
            showStartTimer(timerEnabled);
        }
    }

    /**
     * Collects the trimmed message and the picker values, then starts the check-in.
     */
    public void onConfirmCheckIn( View view )
    {
        String message = getMessageText();
        Short hours = getSelectedHours();
        Short minutes = getSelectedMinutes();

        // A 0 h 0 min selection is raised to 0 h 1 min. The timer values reach the service only if
        // the definition allows a user timer.
        if( hours == 0 && minutes == 0 )
        {
            minutes = 1;        // Client side check on 0 timer
        }

        performCheckIn(message, hours, minutes);
    }

    /**
     * Reloads the definition by id and returns without showing a dialog if no definition is found.
     * Otherwise it shows the progress dialog and sends ACTION_CHECKIN_START to CheckinService
     * through WakefulIntentService. The outcome arrives later as a broadcast handled by mReceiver.
     */
    private void performCheckIn(String message, Short hours, Short minutes)
    {
        Log.info( String.format("Starting check-in with Id %s", mCheckInDefinitionId) );
        Intent intent;

        CheckinDefinition definition = mDataModule.getCheckInDefinition(mCheckInDefinitionId);

        if( definition == null )
        {
            Log.warn( String.format("Attempted to check-out with invalid check-in ID %s", mCheckInDefinitionId) );
            return;
        }

        mProgressDialog = ProgressDialog.show(this, "Checking in", "Please wait", false);

        intent = new Intent( this, CheckinService.class );
        intent.setAction( IntentActions.ACTION_CHECKIN_START );
        intent.putExtra( IntentExtraKeys.EXTRA_CHECK_IN_DEFINITION_ID, definition.getId() );

        // The picker values are attached only when the definition allows a user timer and are
        // otherwise dropped.
        if( definition.getAllowUserTimer() )
        {
            intent.putExtra( IntentExtraKeys.EXTRA_CHECKIN_TIMER_HOURS, hours );
            intent.putExtra( IntentExtraKeys.EXTRA_CHECKIN_TIMER_MINUTES, minutes );
        }

        // getMessageText never returns null, so calls from onConfirmCheckIn always attach the
        // message extra, possibly empty.
        if( message != null )
        {
            intent.putExtra( IntentExtraKeys.EXTRA_CHECKIN_MESSAGE, message );
        }

        WakefulIntentService.startServiceWakeful( this, intent );
    }


    /**
     * Follows the same flow as performCheckIn, using ACTION_CHECKOUT_START and only the definition
     * id. It is reached from the cancel link while a timer is active, and its result arrives as
     * ACTION_CHECKOUT_COMPLETE.
     */
    private void performCheckOut()
    {
        Intent intent;
        Log.info( String.format("Starting check-out with Id %s", mCheckInDefinitionId) );

        CheckinDefinition definition = mDataModule.getCheckInDefinition(mCheckInDefinitionId);

        if( definition == null )
        {
            Log.warn( String.format("Attempted to check-out with invalid check-in ID %s", mCheckInDefinitionId) );
            return;
        }

        mProgressDialog = ProgressDialog.show(this, "Checking in", "Please wait", false);

        intent = new Intent( this, CheckinService.class );
        intent.setAction( IntentActions.ACTION_CHECKOUT_START );
        intent.putExtra( IntentExtraKeys.EXTRA_CHECK_IN_DEFINITION_ID, definition.getId() );

        WakefulIntentService.startServiceWakeful( this, intent );
    }

    /**
     * Clears the progress dialog, builds the title and text from the success flag plus the receipt
     * or reason extra, and shows an alert whose OK button finishes the activity.
     */
    private void onCheckinComplete(Intent data, boolean cancelledSafetyTimer)
    {
        String message;
        String title;

        if( mProgressDialog != null && mProgressDialog.isShowing() )
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // A missing success extra counts as failure.
        if( data.getBooleanExtra(IntentExtraKeys.EXTRA_CHECKIN_SUCCESS, false) )
        {
            // Check-in successful
            String receiptNumber = data.getStringExtra(IntentExtraKeys.EXTRA_CHECKIN_RECEIPT);
            title = "Check-in complete";

            // A successful check-out reads "Safety Timer Cancelled. Receipt Number: " followed by
            // the receipt. A missing receipt extra is concatenated as the text "null".
            message = cancelledSafetyTimer ? "Safety Timer Cancelled. " : "";
            message += "Receipt Number: " + receiptNumber;
        }
        else
        {
            // Check-in failed
            String reason = data.getStringExtra(IntentExtraKeys.EXTRA_REASON);
            title = "Check-in failed";
            message = "Reason: " + reason;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The alert is not cancellable, so Back cannot dismiss it; OK is the only way out, and it
        // always finishes the screen.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
