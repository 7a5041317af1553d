/*
 * Declares two no-argument callbacks, one for privacy enabled and one for disabled.
 */
package com.norsato.TrackingAgent;

public interface PrivacyUiHandler {

    void onPrivacyEnabled();
    void onPrivacyDisabled();

}
