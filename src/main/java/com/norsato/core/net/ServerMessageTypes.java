package com.norsato.core.net;

/**
 * Types of messages sent by the server
 */
public final class ServerMessageTypes {

    public static final byte ThemeDefinition = 1;
    public static final byte ActivationDetails = 3;
    public static final byte DeviceProfile = 6;
    public static final byte GeofenceDefinitions = 8;
    public static final byte PanicCancel = 9;
    public static final byte LocationQueryResult = 12;
    public static final byte LocationReportResult = 13;
    public static final byte StreamRequestResult = 14;
    public static final byte StreamHeartbeatResult = 15;
    public static final byte StreamStopResult = 16;
    public static final byte ConfirmMessageListResult = 17;
    public static final byte ConfirmMessageData = 18;
    public static final byte ConfirmMessageResponseResult = 19;

}
