/*
 * Action strings that name broadcasts and service requests across the app, and every value starts
 * with com.norsato.intent.action. Intent filters and equals checks compare the value, not the
 * field name, and the two can differ: the value of ACTION_THEME_UPDATE ends in
 * ACTION_THEME_UPDATE, while the value of ACTION_PANIC ends in PANIC. NorsatoActivity listens for
 * ACTION_THEME_UPDATE, and the scheduler chain uses ACTION_CONFIGURE_ALARM and
 * ACTION_SCHEDULER_IMPULSE.
 */
package com.norsato.core;

/**
 * Declared final and holding only static constants, so no subclass can add or shadow actions.
 */
public final class IntentActions {

    /*
        Activation state changed.
     */
    public static final String ACTION_ACTIVATIONUPDATE = "com.norsato.intent.action.ACTIVATIONUPDATE";
    public static final String ACTION_DEVICE_PROFILE_UPDATE = "com.norsato.intent.action.DEVICEPROFILEUPDATE";

    /**
     * NorsatoActivity registers for this action while resumed and reloads its theme from
     * DataModule each time it arrives.
     */
    public static final String ACTION_THEME_UPDATE = "com.norsato.intent.action.ACTION_THEME_UPDATE";


    /*
        - Fired by the wakeup alarm every 4 minutes to drive the scheduler.
     */
    public static final String ACTION_SCHEDULER_IMPULSE = "com.norsato.intent.action.SCHEDULERIMPULSE";
    /**
     * ACTION_SCHEDULER_IMPULSE above is set on the alarm broadcast, checked by ImpulseReceiver,
     * and forwarded by SchedulerService to the position, geofence and checkin services. This
     * action instead makes SchedulerService cancel any pending wakeup alarm and arm a new one.
     */
    public static final String ACTION_CONFIGURE_ALARM = "com.norsato.intent.action.CONFIGUREALARM";

    public static final String ACTION_NET_ACK_MSG_RECEIVED = "com.norsato.intent.action.NETACKMSGRECEIVED";

    /*
        Intent action types
     */
    public static final String ACTION_QUEUE_NET_MESSAGE = "com.norsato.intent.action.QUEUENETMESSAGE";
    public static final String ACTION_SEND_MESSAGES = "com.norsato.intent.action.SENDMESSAGES";
    public static final String ACTION_NET_MSG_RECEIVED = "com.norsato.intent.action.NETMSGRECEIVED";
    public static final String ACTION_GET_POSITION = "com.norsato.intent.action.GETPOSITION";
    /**
     * Matching is by exact string, so a filter for ACTION_GET_POSITION does not receive this
     * action.
     */
    public static final String ACTION_GET_POSITION_WITHOUT_SEND = "com.norsato.intent.action.ACTION_GET_POSITION_WITHOUT_SEND";
    public static final String ACTION_POSITION_UPDATE = "com.norsato.intent.action.POSITIONUPDATE";
    public static final String ACTION_POSITION_COMPLETE = "com.norsato.intent.action.POSITIONCOMPLETE";
    public static final String ACTION_LOG_TELEMETRY_ENTRY = "com.norsato.intent.action.LOGTELEMETRYENTRY";
    public static final String ACTION_ACTIVATE = "com.norsato.intent.action.ACTIVATE";
    public static final String ACTION_DEACTIVATE = "com.norsato.intent.action.DEACTIVATE";
    /*
    Intent action types
 */
    public static final String ACTION_CHECKIN_START = "com.norsato.intent.action.ACTION_CHECKIN_START";
    public static final String ACTION_CHECKIN_COMPLETE = "com.norsato.intent.action.ACTION_CHECKIN_COMPLETE";
    public static final String ACTION_CHECKOUT_START = "com.norsato.intent.action.ACTION_CHECKOUT_START";
    public static final String ACTION_CHECKOUT_COMPLETE = "com.norsato.intent.action.ACTION_CHECKOUT_COMPLETE";

    /*
    Intent action types
*/
    public static final String ACTION_PANIC = "com.norsato.intent.action.PANIC";
    public static final String ACTION_PANIC_UPDATED = "com.norsato.intent.action.PANIC_UPDATED";

    public static final String ACTION_GEOFENCES_UPDATED = "com.norsato.intent.action.GEOFENCES_UPDATED";
    public static final String ACTION_GEOFENCES_REFRESH = "com.norsato.intent.action.GEOFENCES_REFRESH";

    /**
     * The field name has no ACTION_ prefix, but the value sits in the same action namespace as all
     * the others.
     */
    public static final String GEOFENCE_TRANSITION = "com.norsato.intent.action.GEOFENCE_TRANSITION";

    public static final String ACTION_RESET_ALARMS = "com.norsato.intent.action.RESET_ALARMS";

    /*
     Bluetooth Intent Action Types
     */
    public static final String ACTION_BLUETOOTH_DEVICE_PAIRED = "com.norsato.intent.action.ACTION_BLUETOOTH_DEVICE_PAIRED";

    /**
     * The Bluetooth values mix two patterns: some carry ACTION_ after the common prefix and some
     * do not, such as BLUETOOTH_DEVICE_DETECTED. Use the constant rather than retyping the string.
     */
    public static final String ACTION_BLUETOOTH_DEVICE_UNPAIRED = "com.norsato.intent.action.ACTION_BLUETOOTH_DEVICE_UNPAIRED";

    public static final String ACTION_BLUETOOTH_DEVICE_DETECTED = "com.norsato.intent.action.BLUETOOTH_DEVICE_DETECTED";

    public static final String ACTION_BLUETOOTH_DEVICE_NOT_CONNECTED = "com.norsato.intent.action.ACTION_BLUETOOTH_DEVICE_NOT_CONNECTED";

    public static final String ACTION_BLUETOOTH_DEVICE_NOT_VERIFIED = "com.norsato.intent.action.ACTION_BLUETOOTH_DEVICE_NOT_VERIFIED";

    public static final String ACTION_BLUETOOTH_DEVICE_VERIFIED = "com.norsato.intent.action.ACTION_BLUETOOTH_DEVICE_VERIFIED";

    public static final String ACTION_BLUETOOTH_UNPAIR_DEVICE = "com.norsato.intent.action.ACTION_BLUETOOTH_UNPAIR_DEVICE";

    public static final String ACTION_BLUETOOTH_CONNECT_PAIRED_DEVICES = "com.norsato.intent.action.ACTION_BLUETOOTH_CONNECT_PAIRED_DEVICES";

    public static final String ACTION_BLUETOOTH_CONNECT_DEVICE = "com.norsato.intent.action.ACTION_BLUETOOTH_CONNECT_DEVICE";

    public static final String ACTION_BLUETOOTH_CHARACTERISTIC_DATA_AVAILABLE = "com.norsato.intent.action.BLUETOOTH_CHARACTERISTIC_DATA_AVAILABLE";

    public static final String ACTION_BLUETOOTH_DEVICE_CHARACTERISTIC_VALUE_UPDATED = "com.norsato.intent.action.ACTION_BLUETOOTH_DEVICE_CHARACTERISTIC_VALUE_UPDATED";

    public static final String ACTION_BLUETOOTH_DEVICE_CONFIG_PROPERTY_RECEIVED = "com.norsato.intent.action.ACTION_BLUETOOTH_DEVICE_CONFIG_PROPERTY_RECEIVED";

    public static final String ACTION_BLUETOOTH_DEVICE_SCAN = "com.norsato.intent.action.BLUETOOTH_DEVICE_SCAN";

    public static final String ACTION_BLUETOOTH_STOP_SCANNING = "com.norsato.intent.action.BLUETOOTH_STOP_SCANNING";

    public static final String ACTION_BLUETOOTH_DEVICE_SCANNED = "com.norsato.intent.action.BLUETOOTH_DEVICE_SCANNED";

    public static final String ACTION_SCHEDULE_NOTIFICATION = "com.norsato.intent.action.SCHEDULE_NOTIFICATION";

    public static final String ACTION_BLUETOOTH_DEVICE_CONFIG_CHANGED = "com.norsato.intent.action.ACTION_BLUETOOTH_DEVICE_CONFIG_CHANGED";

    public static final String ACTION_FIREBASE_INSTANCE_ID_UPDATE = "com.norsato.intent.action.ACTION_FIREBASE_INSTANCE_ID_UPDATE";

    public static final String ACTION_CONFIRM_INSTANCE_RESPONSE = "com.norsato.intent.action.ACTION_CONFIRM_INSTANCE_RESPONSE";

    /*
    Call to read device info from the connected bluetooth device
     */
    public static final String ACTION_READ_DEVICE_DETAILED_INFO = "com.norsato.intent.action.ACTION_READ_DEVICE_DETAILED_INFO";
}
