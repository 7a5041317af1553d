package com.norsato.TrackingAgent;

/**
 * Defines constants that represent keys for "extra" data stored in an Intent.
 * <P>
 * Only Intent "extra" keys that relate specifically to this device should be defined here.
 */
public final class IntentExtraKeysUi
{
    /**
     * The ID for a check-in definition
     */
    public static final String EXTRA_CHECK_IN_DEFINITION_ID =
        "CheckInDefinitionId";
}
