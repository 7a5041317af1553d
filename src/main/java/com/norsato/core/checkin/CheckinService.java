package com.norsato.core.checkin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.norsato.core.ConfigureLogging;
import com.norsato.core.IntentActions;
import com.norsato.core.IntentExtraKeys;
import com.norsato.core.R;
import com.norsato.core.WakefulIntentService;
import com.norsato.core.data.DataModule;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.net.NetworkPayload;
import com.norsato.core.net.NetworkService;
import com.norsato.core.notification.NotificationPublisher;
import com.norsato.core.position.PositionService;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Performs check-in related operations and data retrieval.
 * <p/>
 * Intent actions accepted:
 * <ul>
 * <li>{@code com.norsato.intent.action.SCHEDULERIMPULSE}: Used to cleanup expired safety timers.</li>
 * <li>{@code com.norsato.intent.action.RESET_ALARMS}: Used to reschedule all safety timer
 * notifications.</li>
 * <li>{@code com.norsato.intent.action.DEVICEPROFILEUPDATE}: Used when the device configuration
 * changes, to clean up safety timers and then reschedule the remaining alarms.</li>
 * <li>{@code com.norsato.intent.action.ACTION_CHECKIN_START}: Used to perform check-in.</li>
 * <li>{@code com.norsato.intent.action.ACTION_CHECKOUT_START}: Used to perform check-out.</li>
 * </ul>
 * This application will send the following intents for particular actions:
 * <ul>
 * <li>{@code com.norsato.intent.action.ACTION_CHECKIN_COMPLETE}: Sent when check-in has been
 * completed.</li>
 * <li>{@code com.norsato.intent.action.ACTION_CHECKOUT_COMPLETE}: Sent when check-out has been
 * completed.</li>
 * </ul>
 */
public class CheckinService extends WakefulIntentService
{
    //region Constants

    /**
     * Start the warning before timer expiry by this many minutes.
     */
    private static final int SAFETY_TIMER_WARNING_OFFSET = 5;

    //endregion

    public CheckinService()
    {
        super("Check-in");
    }

    @Override
    public void onCreate()
    {
        // Logging is configured first so the binding callbacks and every later log call have a
        // working logger.
        ConfigureLogging.configure();

        // Bind the PositionService for later use.
        Intent intent = new Intent(this, PositionService.class);
        // Binding is asynchronous. mPositionBound only becomes true in onServiceConnected, so
        // intents handled before then are delayed and requeued.
        bindService(intent, mPositionConnection, BIND_AUTO_CREATE);

        // Bind the NetworkService for later use too.
        intent = new Intent(this, NetworkService.class);
        bindService(intent, mNetworkConnection, BIND_AUTO_CREATE);

        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Both connections were bound in onCreate, so both are unbound, whether or not their
        // callbacks have reported a connection.
        unbindService(mPositionConnection);
        mPositionBound = false;

        unbindService(mNetworkConnection);
        mNetworkBound = false;

        super.onDestroy();
    }

    /**
     * Parse a list of Check-in definition records contained in a single network message.
     *
     * @param context
     *            Context which initiated this operation.
     * @param msg
     *            Message containing check-in definitions.
     */
    public static void parseCheckinDefinitions(Context context, NetworkMessage msg)
    {
        // Every stored definition is replaced with the message contents, so a count of zero leaves
        // none. Timers whose definition disappears are removed by the next DEVICEPROFILEUPDATE
        // cleanup.
        DataModule dm = new DataModule(context);

        // Clear existing check-in definitions.
        dm.deleteAllCheckinDefinitions();

        int count = msg.readInt();
        for (int i = 0; i < count; ++i)
        {
            CheckinDefinition def = new CheckinDefinition();
            // Fields must be read in exactly the server's order: id, name, label, ordinal, level,
            // options.
            def.setId(msg.readString());
            def.setName(msg.readString());
            def.setLabel(msg.readString());
            def.setOrdinal(msg.readInt());
            def.setLevel(msg.readInt());
            def.setOptions(msg.readInt());

            dm.commitCheckinDefinition(def);
        }
    }

    /**
     * Handles the intent actions listed on this class. If the service bindings are not yet
     * complete, waits briefly and requeues the intent.
     */
    @Override
    protected void onHandleWakefulIntent(Intent intent)
    {
        // The data module is created lazily on the first intent and kept for the life of the
        // service.
        if (null == mDataModule)
        {
            mDataModule = new DataModule(this);
        }

        // The intent is requeued until both services are bound.
        if ((!mPositionBound) || (!mNetworkBound))
        {
            // Bindings are not complete yet, wait a little and retry the intent.
            try
            {
                Log.warn("Attempted to use Check-in service before bindings are complete. Waiting...");
                synchronized (this)
                {
                    // Nothing calls notify, so this is a fixed pause of up to 500 ms before the
                    // intent is resent.
                    this.wait(500);
                }

                // This will keep CPU lock and retry.
                startServiceWakeful(this, intent);
            }
            catch (InterruptedException e)
            {
                // Interrupted while waiting; the intent is dropped.
            }
            // Both paths return here; the requeued copy is handled later as a new intent.
            return;
        }

        // Based on the intent action, process this message as required.
        switch (intent.getAction())
        {
            // A null action throws NullPointerException in the String switch above, and unknown
            // actions are ignored. This action cleans timers and alarms without checking their
            // definitions.
            case IntentActions.ACTION_SCHEDULER_IMPULSE:
                // Cleanup expired safety timers and old alarms.
                cleanupOldSafetyTimers();
                break;

            case IntentActions.ACTION_DEVICE_PROFILE_UPDATE:
                // Remove safety timers which no longer apply, then fall through to reschedule
                // the notifications of all remaining alarms.
                cleanupSafetyTimers();

            case IntentActions.ACTION_RESET_ALARMS:
                // Reschedule notifications for all stored safety timer alarms.
                ArrayList<SafetyTimerAlarm> alarms = mDataModule.getAllSafetyTimerAlarms();
                // setExact replaces any earlier alarm with a matching PendingIntent, so sending
                // this action again does not duplicate notifications.
                for (int i = 0; i < alarms.size(); ++i)
                {
                    scheduleNotification(alarms.get(i));
                }
                break;

            case IntentActions.ACTION_CHECKIN_START:
                PerformCheckInArgs checkinArgs = new PerformCheckInArgs();
                checkinArgs.setDefinitionId(intent.getStringExtra(IntentExtraKeys.EXTRA_CHECK_IN_DEFINITION_ID));
                // getShortExtra returns the default unless the extra was stored as a short, so an
                // int extra is ignored.
                checkinArgs.setExpiryHours(
                    intent.getShortExtra(IntentExtraKeys.EXTRA_CHECKIN_TIMER_HOURS, (short)0));
                // With no timer extras the request is 0 h 1 min, a one-minute timer that gets only
                // an expiry alarm.
                checkinArgs.setExpiryMinutes(
                    intent.getShortExtra(IntentExtraKeys.EXTRA_CHECKIN_TIMER_MINUTES, (short)1));
                checkinArgs.setMessage(intent.getStringExtra(IntentExtraKeys.EXTRA_CHECKIN_MESSAGE));
                checkinArgs.setCheckout(false);

                PerformCheckInResult result = performCheckin(checkinArgs);

                Intent checkinResultIntent = new Intent();
                checkinResultIntent.setAction(IntentActions.ACTION_CHECKIN_COMPLETE);
                // CheckinSuccess is always set, and exactly one of CheckinReceipt or Reason
                // accompanies it.
                checkinResultIntent.putExtra(IntentExtraKeys.EXTRA_CHECKIN_SUCCESS, result.getSuccess());

                if (result.getSuccess())
                {
                    checkinResultIntent.putExtra(IntentExtraKeys.EXTRA_CHECKIN_RECEIPT, result.getReceipt());
                }
                else
                {
                    checkinResultIntent.putExtra(IntentExtraKeys.EXTRA_REASON, result.getReason());
                }

                sendBroadcast(checkinResultIntent);
                break;

            case IntentActions.ACTION_CHECKOUT_START:
                PerformCheckInArgs checkoutArgs = new PerformCheckInArgs();
                checkoutArgs.setDefinitionId(intent.getStringExtra(IntentExtraKeys.EXTRA_CHECK_IN_DEFINITION_ID));
                // Check-out sends only the definition ID; the timer and message extras are not
                // read.
                checkoutArgs.setCheckout(true);

                // This reuses the result variable declared in the check-in case, because all cases
                // of one switch share a scope.
                result = performCheckout(checkoutArgs);

                Intent checkoutResultIntent = new Intent();
                checkoutResultIntent.setAction(IntentActions.ACTION_CHECKOUT_COMPLETE);
                checkoutResultIntent.putExtra(IntentExtraKeys.EXTRA_CHECKIN_SUCCESS, result.getSuccess());

                if (result.getSuccess())
                {
                    checkoutResultIntent.putExtra(IntentExtraKeys.EXTRA_CHECKIN_RECEIPT, result.getReceipt());
                }
                else
                {
                    checkoutResultIntent.putExtra(IntentExtraKeys.EXTRA_REASON, result.getReason());
                }

                sendBroadcast(checkoutResultIntent);
                break;
        }
    }

    /**
     * Recurring method that cleans up expired and unnecessary data.
     */
    private void cleanupOldSafetyTimers()
    {
        // Clean up any expired timers.
        deleteExpiredSafetyTimers();

        // Clean up alarms which are no longer relevant.
        deleteOldSafetyTimerAlarms();
    }

    /**
     * Delete timers which have already passed.
     */
    private void deleteExpiredSafetyTimers()
    {
        // Only the timer records are removed here; their alarms are left to
        // deleteOldSafetyTimerAlarms. A timer expiring exactly now is kept, since before is
        // strict.
        Date currDate = new Date();
        ArrayList<SafetyTimer> timers = mDataModule.getSafetyTimers();
        for (int i = 0; i < timers.size(); ++i)
        {
            SafetyTimer timer = timers.get(i);
            if (timer.getExpiryDate().before(currDate))
            {
                // Timers are keyed by definition ID, so this removes that definition's timer
                // records.
                mDataModule.deleteSafetyTimer(timer.getCheckInDefinitionId());
            }
        }
    }

    /**
     * Delete alarms which are old.
     */
    private void deleteOldSafetyTimerAlarms()
    {
        ArrayList<SafetyTimerAlarm> alarms = mDataModule.getAllSafetyTimerAlarms();
        for (int i = 0; i < alarms.size(); ++i)
        {
            SafetyTimerAlarm alarm = alarms.get(i);
            if (alarm.isOld())
            {
                deleteSafetyTimerAlarm(alarm);
            }
        }
    }

    /**
     * Get the current position of the device.
     *
     * @return The detected location, or null.
     */
    private Location getLocation()
    {
        Location location;

        // This avoids starting a second location request while one is already running.
        if (mPositionService.isLocating())
        {
            // If the location service is already working, another process has started this job.
            // We will just wait until it finishes and use the last location.
            Log.info("Location already in progress, will wait for completion...");
            // The loop polls every second with no time limit, and an interrupt is only logged
            // before the loop continues.
            while (mPositionService.isLocating())
            {
                synchronized (this)
                {
                    try
                    {
                        this.wait(1000);
                    }
                    catch (InterruptedException e)
                    {
                        Log.error("Error whilst waiting for operation to complete.", e);
                    }
                }
            }

            // The result may be null if the other request found nothing.
            location = mPositionService.getLastLocation();
        }
        else
        {
            // If the location service is NOT already working, start a location request here.
            Log.info("No location in progress, will start one...");

            location = mPositionService.getPosition(true, false);
        }

        return location;
    }

    /**
     * Performs check-in.
     *
     * @param args
     *            Provide the parameters for check-in.
     * @return The result of this operation containing success status, reason and which parameters
     *         were used.
     */
    private PerformCheckInResult performCheckin(PerformCheckInArgs args)
    {
        PerformCheckInResult result = new PerformCheckInResult();

        // Both services are needed, one to locate and one to send.
        if ((!mPositionBound) || (!mNetworkBound))
        {
            // Some services aren't ready yet.
            result.setSuccess(false);
            result.setReason("Check-ins not ready. Please try again.");
            return result;
        }

        CheckinDefinition checkin = null;
        // A null ID skips the lookup and fails below as an invalid definition.
        if (args.getDefinitionId() != null)
        {
            // Will be null if the ID is invalid or there are no matching records.
            checkin = mDataModule.getCheckInDefinition(args.getDefinitionId());
        }

        // Make sure the check-in definition is valid.
        if (null == checkin)
        {
            Log.warn(String.format(
                "Attempted to perform check-in with invalid definition Id %s. Ignored.",
                args.getDefinitionId()));
            result.setSuccess(false);
            result.setReason("Invalid check-in definition.");
            return result;
        }

        Location loc = null;
        // The require flag is only checked inside this block, so requiring location without
        // requesting it never fails the check-in.
        if (checkin.getRequestLocation())
        {
            Log.info("Check-in will request location...");
            loc = getLocation();
            Log.info("Locating for check-in complete.");

            // Fail if the check-in definition requires location but none could be obtained.
            if (checkin.getRequireLocation() && (null == loc))
            {
                Log.info(
                    "Failed to obtain location but check-in requires it. Check-in will fail.");
                result.setSuccess(false);
                result.setReason("Failed to get location.");
                return result;
            }
        }

        NetworkMessage msg = new NetworkMessage();

        // Check-in message.
        msg.setType((byte)11);
        // The type byte 11 is also how the server receipt is matched below.
        msg.setFlags(524289);

        // Required fields.
        msg.writeString(checkin.getId());

        // Optional field 1: User-defined data.
        String userData = args.getMessage();
        // After the ID, each optional field is a bool presence flag followed by its data only when
        // true, and the server reads them in this order. An empty message is sent as absent, not
        // as an empty string.
        if ((userData != null) && (userData.length() > 0))
        {
            msg.writeBool(true);
            msg.writeString(userData);
        }
        else
        {
            msg.writeBool(false);
        }

        // Optional field 2: Positioning Data.
        if (null != loc)
        {
            msg.writeBool(true);
            // The position data is appended in place, right after its presence flag.
            mPositionService.generateNetworkMessageForLocation(loc, msg);
        }
        else
        {
            msg.writeBool(false);
        }

        // Optional field 3: User timer, only if the definition allows it.
        if (checkin.getAllowUserTimer())
        {
            // Expiry timer field.
            msg.writeBool(true);
            // Hours and minutes are sent as two shorts, for example 1 and 30 for ninety minutes.
            msg.writeShort(args.getExpiryHours());
            msg.writeShort(args.getExpiryMinutes());
        }
        else
        {
            msg.writeBool(false);
        }

        // Send the message immediately.
        try
        {
            Log.info("Sending check-in message...");
            ArrayList<NetworkMessage> messages = new ArrayList<>();
            messages.add(msg);
            // This call blocks until a reply arrives. A null response leaves success false, and
            // the finally block supplies the reason.
            NetworkPayload response = mNetworkService.sendNetworkMessagesImmediate(messages);

            if (null != response)
            {
                // Got response, get the result of this operation.
                for (int i = 0; i < response.getMessages().size(); ++i)
                {
                    NetworkMessage respMsg = response.getMessages().get(i);
                    // Bit 8 of the flags marks a server receipt, and other messages in the payload
                    // are skipped. If several receipts match, the last one decides the result.
                    if ((respMsg.getFlags() & 8) > 0)
                    {
                        // This is a server receipt for our message.
                        if (respMsg.getType() == 11)
                        {
                            // The bool must be read before the receipt string to match the reply
                            // layout.
                            boolean isSuccessful = respMsg.readBool();
                            String receipt = respMsg.readString();

                            //region Set Success State

                            // Success state of check in operation.
                            result.setSuccess(isSuccessful);
                            result.setReason("");
                            result.setReceipt(receipt);

                            if (isSuccessful)
                            {
                                // On success a safety timer is created; createSafetyTimer rechecks
                                // the user-timer flag and skips zero durations.
                                Log.info(String.format("Got check-in receipt: %s", receipt));

                                // Also create any safety timers defined.
                                createSafetyTimer(
                                    args.getDefinitionId(),
                                    args.getExpiryHours(),
                                    args.getExpiryMinutes());
                            }
                            else
                            {
                                Log.info(
                                    String.format("Server responded with check-in failure: %s",
                                        respMsg));
                            }

                            //endregion
                        }
                    }
                }
            }
        }
        finally
        {
            // We must set a reason if success==false.
            if (!result.getSuccess())
            {
                // A server refusal also ends with this reason, replacing the empty one. If sending
                // throws, this still runs, but the exception propagates and no completion
                // broadcast is sent.
                result.setReason("Failed to send check-in to server.");
            }
        }

        return result;
    }

    /**
     * Performs check-out.
     *
     * @param args
     *            Provide the parameters for check-out.
     * @return The result of this operation containing success status, reason and which parameters
     *         were used.
     */
    private PerformCheckInResult performCheckout(PerformCheckInArgs args)
    {
        PerformCheckInResult result = new PerformCheckInResult();

        CheckinDefinition checkin = null;
        if (args.getDefinitionId() != null)
        {
            // Will be null if the ID is invalid or there are no matching records.
            checkin = mDataModule.getCheckInDefinition(args.getDefinitionId());
        }

        // Make sure the check-in definition is valid.
        if (null == checkin)
        {
            Log.warn(String.format(
                "Attempted to perform check-out with invalid definition Id %s. Ignored.",
                args.getDefinitionId()));
            result.setSuccess(false);
            result.setReason("Invalid check-in definition.");
            return result;
        }

        Location loc = null;
        if (checkin.getRequestLocation())
        {
            Log.info("Check-out will request location...");
            loc = getLocation();
            Log.info("Locating for check-out complete.");

            // Fail if the check-in definition requires location but none could be obtained.
            if (checkin.getRequireLocation() && (null == loc))
            {
                Log.info(
                    "Failed to obtain location but check-out requires it. Check-out will fail.");
                result.setSuccess(false);
                result.setReason("Failed to get location.");
                return result;
            }
        }

        NetworkMessage msg = new NetworkMessage();

        // Check-out message.
        msg.setType((byte)5);
        // Check-out uses type 5, and the receipt is matched by this same byte below.
        msg.setFlags(524289);

        // Required fields.
        msg.writeString(checkin.getId());

        // Optional field 1: Positioning Data.
        if (null != loc)
        {
            msg.writeBool(true);
            mPositionService.generateNetworkMessageForLocation(loc, msg);
        }
        else
        {
            msg.writeBool(false);
        }

        // Send the message immediately.
        try
        {
            Log.info("Sending check-out message...");
            ArrayList<NetworkMessage> messages = new ArrayList<>();
            messages.add(msg);
            NetworkPayload response = mNetworkService.sendNetworkMessagesImmediate(messages);

            if (null != response)
            {
                // Got response, get the result of this operation.
                for (int i = 0; i < response.getMessages().size(); ++i)
                {
                    NetworkMessage respMsg = response.getMessages().get(i);
                    if ((respMsg.getFlags() & 8) > 0)
                    {
                        // This is a server receipt for our message.
                        if (respMsg.getType() == 5)
                        {
                            // The check-out reply carries an int CheckOutSuccessState before the
                            // receipt string. CHECK_OUT_FAIL keeps the timer and alarms, while
                            // CHECK_OUT_FAIL_STOP deletes them even though the result stays
                            // unsuccessful.
                            int successState = respMsg.readInt();

                            //region Get Success State

                            boolean isSuccessful = successState == CheckOutSuccessState.CHECK_OUT_SUCCESSFUL;

                            // If the check-in has been released, the timer will no longer be executed.
                            if (successState == CheckOutSuccessState.CHECK_OUT_FAIL_STOP)
                            {
                                // This will also remove notifications set.
                                deleteSafetyTimer(args.getDefinitionId(), true);
                            }

                            //endregion

                            String receipt = respMsg.readString();

                            //region Set Success State

                            // Success state of check out operation.
                            result.setSuccess(isSuccessful);
                            result.setReason("");
                            result.setReceipt(receipt);

                            if (isSuccessful)
                            {
                                // A successful check-out deletes the timer and every alarm,
                                // including pending warning and expiry alarms.
                                Log.info(String.format("Got check-out receipt: %s", receipt));

                                // If checked-out successfully, remove any remaining safety timers.
                                deleteSafetyTimer(args.getDefinitionId(), true);
                            }
                            else
                            {
                                Log.info(
                                    String.format("Server responded with check-out failure: %s",
                                        respMsg));
                            }

                            //endregion
                        }
                    }
                }
            }
        }
        finally
        {
            // We must set a reason if success==false.
            if (!result.getSuccess())
            {
                // A server refusal also ends with this reason. If sending throws, the exception
                // propagates after this runs.
                result.setReason("Failed to send check-out to server.");
            }
        }

        return result;
    }

    /**
     * Set a safety timer after a particular interval.
     *
     * @param definitionId Check-in definition ID
     * @param expiryHours Expiry timer in hours
     * @param expiryMinutes Expiry timer in minutes
     */
    private void createSafetyTimer(String definitionId, Short expiryHours, Short expiryMinutes)
    {
        // Look up the check-in definition for this timer.
        CheckinDefinition definition = mDataModule.getCheckInDefinition(definitionId);

        // The check-in definition needs to exist since it is used to access the notifications.
        if (null == definition)
        {
            Log.warn(String.format("Attempted to set safety timer for check-in %s but check-in " +
                "definition not found. Ignoring.", definitionId));
            return;
        }

        // We only want to allow setting of user timers if the user is allowed to.
        if ((definition.getOptions() & CheckinOptions.CHECKIN_OPTIONS_ALLOW_USER_TIMER) == 0)
        {
            Log.warn(String.format("Attempted to set safety timer for check-in %s but has no safety " +
                "timer flag. Ignoring.", definitionId));
            return;
        }

        // If the check-in had no valid time, we should not attempt to create the safety timer.
        if ((expiryHours == 0) && (expiryMinutes == 0))
        {
            Log.warn(String.format("Attempted to set safety timer for check-in %s but has no valid " +
                "time. Ignoring.", definitionId));
            return;
        }


        // Set the timer as an absolute time including the minutes set and the current date.
        int safetyMinutes = (60 * expiryHours) + expiryMinutes;
        // As a worked example, 1 h 30 min gives 90 minutes.
        long currentTime = new Date().getTime();
        // 90 minutes adds 5,400,000 ms. The product is computed in long.
        Date date = new Date(currentTime + (safetyMinutes * 60 * 1000L));

        SafetyTimer timer = new SafetyTimer();
        timer.setCheckInDefinitionId(definitionId);
        timer.setExpiryDate(date);

        // Save the safety timer to the data module.
        mDataModule.commitSafetyTimer(timer);

        // A warning alarm is only added for timers of at least 10 minutes; very short timers
        // only get the expiry alarm.
        if ((safetyMinutes) >= 10)
        {
            // The threshold keeps the warning, set 5 minutes before expiry, at least 5 minutes in
            // the future. For example, a 12-minute timer warns after 7 minutes.
            scheduleNewAlarm(timer, SafetyAlarmType.Warning);
        }

        // Always schedule the alarm for expiry too.
        scheduleNewAlarm(timer, SafetyAlarmType.Expiry);
    }

    /**
     * The alarm record is stored before its notification is scheduled, because RESET_ALARMS later
     * rebuilds the system alarms from these records.
     */
    public void scheduleNewAlarm(SafetyTimer timer, SafetyAlarmType alarmType)
    {
        // For expiry, use the particular time from the timer.
        // For warning, use an offset from the timer expiry date.
        Date date = (alarmType == SafetyAlarmType.Expiry
            ? timer.getExpiryDate()
            : new Date(timer.getExpiryDate().getTime() - (SAFETY_TIMER_WARNING_OFFSET * 60 * 1000L)));

        // The warning fires 300,000 ms before expiry; the offset uses long arithmetic.
        SafetyTimerAlarm alarm = new SafetyTimerAlarm(
            timer.getCheckInDefinitionId(),
            alarmType,
            date);

        // Save the alarm date to the data module.
        mDataModule.commitSafetyTimerAlarm(alarm);

        scheduleNotification(alarm);
    }

    /**
     * Create the notification for an alarm and schedule it for the alarm's date.
     *
     * @param alarm SafetyTimerAlarm
     */
    private void scheduleNotification(SafetyTimerAlarm alarm)
    {
        String definitionId = alarm.getCheckInDefinitionId();
        // The definition must still exist, because the notification text reads its name.
        CheckinDefinition definition = mDataModule.getCheckInDefinition(definitionId);
        if (null == definition)
        {
            Log.warn(String.format("No check-in definition %s for a safety timer alarm. Skipped.", definitionId));
            return;
        }

        Notification notification = createSafetyTimerNotification(
            definition,
            alarm.getAlarmType());

        PendingIntent pendingIntent = generatePendingIntent(alarm, notification);

        // Schedule the intent to be sent after the alarm period has elapsed.
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device. The notification is built now, so
        // its text is fixed at scheduling time.
        am.setExact(AlarmManager.RTC_WAKEUP, alarm.getScheduledDate().getTime(), pendingIntent);
    }

    /**
     * Create the appropriate safety timer notification depending on the alarm type.
     *
     * @param definition CheckinDefinition
     * @param alarmType SafetyAlarmType
     */
    private Notification createSafetyTimerNotification(CheckinDefinition definition,
                                                      SafetyAlarmType alarmType)
    {
        switch (alarmType)
        {
            case Warning:
                return createSafetyTimerWarningNotification(definition);

            case Expiry:
                return createSafetyTimerExpiredNotification(definition);

            default:
                // This is reached only for an alarm type that has no notification built here.
                String errorMessage = String.format(
                    "Unexpected value for alarm type: %s.",
                    alarmType);

                throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Delete any safety timers that no longer have a valid user timer, or that have expired.
     */
    private void cleanupSafetyTimers()
    {
        Log.info("Running cleanup of safety timers.");

        ArrayList<SafetyTimer> timers = mDataModule.getSafetyTimers();

        for (int i = 0, count = timers.size(); i < count; ++i)
        {
            SafetyTimer timer = timers.get(i);

            // Remove any timers associated with a check-in definition that has no user timer.
            String definitionId = timer.getCheckInDefinitionId();
            CheckinDefinition definition = mDataModule.getCheckInDefinition(definitionId);

            // Always delete all alarms if user timer is not permitted.
            if (null == definition || (!definition.getAllowUserTimer()))
            {
                // A null definition, for example one dropped by parseCheckinDefinitions, is
                // treated like one that disallows user timers.
                Log.info(String.format("Cleaning up safety timer and alarms for check-in definition %s", definitionId));
                deleteSafetyTimer(definitionId, true);
                continue;
            }

            // Delete expired safety timers, keeping only their non-old alarms.
            Date currentDate = new Date();
            if (timer.getExpiryDate().before(currentDate))
            {
                Log.info(String.format("Cleaning up safety timer for check-in definition %s", definitionId));
                deleteSafetyTimer(definitionId, false);
            }
        }
    }

    /**
     * Remove and cancel notifications for a particular safety timer.
     *
     * @param definitionId the definition ID of the function to remove timers from.
     * @param deleteAllAlarms whether to delete all alarms rather than only old ones.
     */
    private void deleteSafetyTimer(String definitionId, Boolean deleteAllAlarms)
    {
        Log.info(String.format(
            "Removing safety timers associated with check-in definition %s.",
            definitionId));

        // Any failure is logged and swallowed, so the timer record may be gone while some of its
        // alarms remain.
        try
        {
            // Delete safety timer
            mDataModule.deleteSafetyTimer(definitionId);

            // Then delete the alarms for a particular safety timer.
            ArrayList<SafetyTimerAlarm> alarms = mDataModule.getSafetyTimerAlarms(definitionId);
            for (int i = 0; i < alarms.size(); ++i)
            {
                SafetyTimerAlarm alarm = alarms.get(i);

                // Remove the alarm either if it is old, or we specify to remove all alarms for
                // this safety timer.
                if (deleteAllAlarms || alarm.isOld())
                {
                    deleteSafetyTimerAlarm(alarm);
                }
            }
        }
        catch (Exception e)
        {
            Log.error(String.format(
                "An error occurred whilst deleting records for check-in definition %s - %s",
                definitionId,
                e.getMessage()));
        }
    }

    /**
     * Remove an alarm and cancel the notification.
     *
     * @param alarm The SafetyTimerAlarm to remove.
     */
    private void deleteSafetyTimerAlarm(SafetyTimerAlarm alarm)
    {
        // The system alarm is cancelled as well as the record, so a deleted alarm cannot still
        // post a notification.
        cancelNotification(alarm);
        mDataModule.deleteSafetyTimerAlarm(alarm);
    }

    /**
     * Cancel a scheduled notification alarm.
     *
     * @param alarm The SafetyTimerAlarm linked to the PendingIntent.
     */
    private void cancelNotification(SafetyTimerAlarm alarm)
    {
        // Must use the same intent/flags for the cancel intent
        // as it was shown for the original.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            this,
            alarm.getId(),
            new Intent(this, NotificationPublisher.class),
            PendingIntent.FLAG_UPDATE_CURRENT);

        // Then cancel the PendingIntent.
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras. The component and the alarm ID used as request
        // code must equal those in generatePendingIntent for this to cancel the scheduled alarm.
        am.cancel(pendingIntent);
    }

    /**
     * Generate a PendingIntent for a specified SafetyTimerAlarm and Notification.
     * @return A PendingIntent for the NotificationPublisher.
     */
    private PendingIntent generatePendingIntent(SafetyTimerAlarm alarm,
                                                Notification notification)
    {
        // Build the intent bundle.
        Intent notificationIntent = new Intent(this, NotificationPublisher.class);
        notificationIntent.putExtra(IntentExtraKeys.EXTRA_NOTIFICATION_ID, 1);
        notificationIntent.putExtra(IntentExtraKeys.EXTRA_NOTIFICATION, notification);
        notificationIntent.putExtra(
            IntentExtraKeys.EXTRA_CHECK_IN_DEFINITION_ID,
            alarm.getCheckInDefinitionId());

        // Add the alarm ID.
        notificationIntent.putExtra(IntentExtraKeys.EXTRA_ALARM_ID, alarm.getId());
        // The alarm ID is the request code, so each alarm gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one, for example when
        // RESET_ALARMS rebuilds it.
        return PendingIntent.getBroadcast(
            this,
            alarm.getId(),
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Create a Notification which informs the user about an imminent safety timer expiry.
     * @param checkin The check-in definition of the timer.
     * @return The warning notification.
     */
    private Notification createSafetyTimerWarningNotification(CheckinDefinition checkin)
    {
        String title = getString(R.string.norsato_safety_timer);
        // The format must take the name followed by an integer minute count. The same offset sets
        // the warning alarm time, so the text and the timing agree.
        String text = String.format(
            getString(R.string.safety_timer_warning_format),
            checkin.getName(),
            SAFETY_TIMER_WARNING_OFFSET);

        return createNotification(R.drawable.ic_launcher, title, text, null);
    }

    /**
     * Create a Notification which informs the user that a safety timer has expired.
     * @param checkin The check-in definition of the timer.
     * @return The expiry notification.
     */
    private Notification createSafetyTimerExpiredNotification(CheckinDefinition checkin)
    {
        String title = getString(R.string.norsato_safety_timer);
        String text = String.format(
            getString(R.string.safety_timer_expired_format),
            checkin.getName());

        return createNotification(R.drawable.ic_launcher, title, text, null);
    }

    /**
     * Construct a fully configured notification.
     *
     * @param iconId
     *            Icon resource ID from R.
     * @param title
     *            Title for this notification.
     * @param text
     *            Text content for this notification.
     * @param activityClass
     *            Activity to intent to when the notification is clicked, or null to launch the
     *            main app.
     */
    @SuppressWarnings("SameParameterValue")
    private Notification createNotification(int iconId, String title, String text,
                                            Class<?> activityClass)
    {
        Context context = getApplicationContext();
        // PRIORITY_MAX with DEFAULT_ALL gives sound, vibration and lights at the highest priority.
        Notification.Builder builder = new Notification.Builder(context)
            .setSmallIcon(iconId)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(Notification.PRIORITY_MAX)
            .setDefaults(Notification.DEFAULT_ALL);

        // setCategory needs API 21, so older devices get the notification without the category and
        // show-when settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setShowWhen(true)
                .setCategory(Notification.CATEGORY_ALARM);
        }

        if (activityClass != null)
        {
            Intent intent = new Intent(context, activityClass);

            builder.setContentIntent(
                TaskStackBuilder.create(context)
                    .addParentStack(activityClass)
                    .addNextIntent(intent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else
        {
            // This requires the package to be installed with a launcher activity; otherwise the
            // lookup returns null.
            String packageName = "com.norsato.trackingAgent";
            Intent mainApp = getPackageManager().getLaunchIntentForPackage(packageName);
            // SINGLE_TOP reuses the activity if it is already on top instead of stacking another.
            mainApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            builder.setContentIntent(
                TaskStackBuilder.create(context)
                    .addNextIntent(mainApp)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return builder.build();
    }

    //region Binding

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /** Our binder implementation, gives access to this service. */
    public class CheckInBinder extends Binder
    {
        public CheckinService getService()
        {
            return CheckinService.this;
        }
    }

    private final Logger Log = Logger.getLogger(CheckinService.class);
    private DataModule mDataModule;
    private final IBinder mBinder = new CheckInBinder();
    private PositionService mPositionService;
    private boolean mPositionBound = false;
    private NetworkService mNetworkService;
    private boolean mNetworkBound = false;

    /**
     * ServiceConnection callbacks run on the main thread, while the flags they set are read by the
     * intent worker.
     */
    private ServiceConnection mPositionConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Store reference to the position service.
            PositionService.PositionBinder binder = (PositionService.PositionBinder)service;
            mPositionService = binder.getService();
            mPositionBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The service reference is kept, but the false flag makes intents wait for the
            // binding again.
            mPositionBound = false;
        }
    };

    private ServiceConnection mNetworkConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Store reference to the network service.
            NetworkService.NetworkBinder binder = (NetworkService.NetworkBinder)service;
            mNetworkService = binder.getService();
            mNetworkBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // The service reference is kept, but the false flag makes intents wait for the
            // binding again.
            mNetworkBound = false;
        }
    };

    //endregion
}
