/*
 * Key names for intent extras. Unlike the actions, the values are short bare words with no package
 * prefix. No two keys here share a value, so several extras can ride on one intent without
 * overwriting each other.
 */
package com.norsato.core;

public final class IntentExtraKeys {

    /*
        String: Specifies the type of activation
     */
    public static final String EXTRA_ACTIVATION_TYPE = "ActivationType";

    /*
        String: Specifies the state of this device.
     */
    public static final String EXTRA_ACTIVATION_STATE = "ActivationState";


    public static final String EXTRA_ALARM_ID = "AlarmId";

    public static final String EXTRA_EVENT_TYPE = "EventType";

    /**
     * The value is the generic word Message rather than an echo of the field name, so read and
     * write this extra only through the constant.
     */
    public static final String EXTRA_NETWORK_MESSAGE = "Message";
    /**
     * PropertyName and DevicePropertyName are separate keys, so a value put under one is not found
     * under the other; the same holds for the two property value keys.
     */
    public static final String EXTRA_PROPERTY_NAME = "PropertyName";
    public static final String EXTRA_INVITE_CODE = "InviteCode";
    public static final String EXTRA_CHECK_IN_DEFINITION_ID = "CheckInDefinitionId";

    public static final String EXTRA_PROPERTY_VALUE = "PropertyValue";

    public static final String EXTRA_CHECKIN_RECEIPT = "CheckinReceipt";
    public static final String EXTRA_CHECKIN_SUCCESS = "CheckinSuccess";
    public static final String EXTRA_CHECKIN_MESSAGE = "CheckinMessage";
    public static final String EXTRA_CHECKIN_TIMER_HOURS = "CheckinTimerHours";
    public static final String EXTRA_CHECKIN_TIMER_MINUTES = "CheckinTimerMinutes";

    /**
     * Stored under UserInvoked, not under the field name.
     */
    public static final String EXTRA_WAS_USER_INVOKED = "UserInvoked";

    public static final String EXTRA_LOCATION_PROGRESS = "LocationProgress";

    public static final String EXTRA_USERNAME = "Username";
    public static final String EXTRA_PASSWORD = "Password";
    public static final String EXTRA_DOMAIN = "Domain";

    public static final String EXTRA_STREAM_PORT = "StreamPort";
    public static final String EXTRA_STREAM_ADDRESS = "StreamAddress";
    public static final String EXTRA_STREAM_TOKEN = "StreamToken";
    public static final String EXTRA_STREAM_APP_NAME = "StreamAppName";
    public static final String EXTRA_STREAM_ID = "StreamId";
    public static final String EXTRA_STREAM_HEARTBEAT_STOP = "StreamHeartbeatStop";
    public static final String EXTRA_STREAM_HEARTBEAT_ACTIVE = "StreamHeartbeatActive";

    public static final String EXTRA_BLUETOOTH_DEVICE = "BluetoothDevice";
    public static final String EXTRA_DEVICE_ADDRESS = "DeviceAddress";
    public static final String EXTRA_DEVICE_NAME = "DeviceName";

    public static final String EXTRA_DEVICE_PROPERTY_NAME = "DevicePropertyName";
    public static final String EXTRA_DEVICE_PROPERTY_VALUE = "DevicePropertyValue";

    public static final String EXTRA_NOTIFICATION_ID = "NotificationId";
    public static final String EXTRA_NOTIFICATION = "Notification";

    public static final String EXTRA_REASON = "Reason";

}
