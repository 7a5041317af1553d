package com.norsato.TrackingAgent;

/**
 * Holder for Intent actions specific to this device.
 */
public final class IntentActionsUi
{
}
