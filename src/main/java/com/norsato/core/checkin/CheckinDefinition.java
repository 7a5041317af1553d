package com.norsato.core.checkin;

/**
 * Represents a single check-in definition as returned by the server.
 */
public class CheckinDefinition
{
    /**
     * Get the ID of this check-in definition.
     * @return The ID of this definition.
     */
    public String getId() {
        return mId;
    }

    /**
     * Set the ID of this check-in definition.
     * @param id The new ID of this definition.
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Get the name of this check-in definition.
     * @return The name of this definition.
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the name of this check-in definition.
     * @param name The new name of this definition.
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Get the user-visible label of this check-in definition.
     * @return The user-visible name of this definition.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Set the user-visible label of this check-in definition.
     * @param label The new user-visible name of this definition.
     */
    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * Get the bitwise combination of options for this check-in definition.
     * @return The options of this definition.
     */
    public int getOptions() {
        return mOptions;
    }

    /**
     * Set the bitwise combination of options for this check-in definition.
     * @param options The new options for this check-in definition.
     */
    public void setOptions(int options) {
        mOptions = options;
    }

    /**
     * Get the risk level of this check-in definition. This can be used to change the colour of the
     * check-in button.
     * @return The risk level of this definition.
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * Set the risk level of this check-in definition. This can be used to change the colour of the
     * check-in button.
     * @param level The new risk level of this definition.
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * Get the ordinal assigned to this check-in definition. This can be used to sort the list of
     * check-in buttons.
     * @return The ordinal of this definition.
     */
    public int getOrdinal() {
        return mOrdinal;
    }

    /**
     * Set the ordinal assigned to this check-in definition. This can be used to sort the list of
     * check-in buttons.
     * @param ordinal The new ordinal of this definition.
     */
    public void setOrdinal(int ordinal) {
        mOrdinal = ordinal;
    }

    /**
     * Get the safety timer associated with this check-in definition.
     * @return The safety timer object, null if none.
     */
    public SafetyTimer getSafetyTimer() {
        return mSafetyTimer;
    }

    /**
     * Set the safety timer associated with this check-in definition.
     * @param safetyTimer The safety timer object, or null for none.
     */
    public void setSafetyTimer(SafetyTimer safetyTimer) {
        mSafetyTimer = safetyTimer;
    }

    /**
     * Get whether the check-in operation should request location services before completion.
     * @return Whether this check-in should request location.
     */
    public boolean getRequestLocation()
    {
        // Each option is a single low bit, so any non-zero masked value means the option is set.
        // For example, options 9 requests location and allows a user timer.
        return ((getOptions() & CheckinOptions.CHECKIN_OPTIONS_REQUEST_LOCATION) > 0);
    }

    /**
     * Get whether the check-in operation should fail if location cannot be obtained.
     * @return Whether this check-in requires location.
     */
    public boolean getRequireLocation()
    {
        // This is only consulted after getRequestLocation returns true, so this bit alone never
        // makes a check-in or check-out fail.
        return ((getOptions() & CheckinOptions.CHECKIN_OPTIONS_REQUIRE_LOCATION) > 0);
    }

    /**
     * Get whether this check-in allows the user to force a safety timer.
     * @return Whether this check-in allows safety timers to be forced by the user.
     */
    public boolean getAllowUserTimer()
    {
        // When this is unset, no user timer fields are sent and createSafetyTimer refuses to
        // create a timer.
        return ((getOptions() & CheckinOptions.CHECKIN_OPTIONS_ALLOW_USER_TIMER) > 0);
    }

    /**
     * This is also the key for stored safety timers and their alarms, which are looked up and
     * deleted by this ID.
     */
    private String mId;
    private String mName;
    private String mLabel;
    /**
     * This is a bitwise combination of CheckinOptions values.
     */
    private int mOptions;
    /**
     * It is stored exactly as the server sent it; the intended values are those in CheckinLevel.
     */
    private int mLevel;
    private int mOrdinal;
    /**
     * parseCheckinDefinitions does not fill this in, so it stays null unless it is set elsewhere.
     */
    private SafetyTimer mSafetyTimer;
}
