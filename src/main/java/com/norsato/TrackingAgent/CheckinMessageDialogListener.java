package com.norsato.TrackingAgent;

/**
 * Callback used to confirm or cancel a check-in
 */
public interface CheckinMessageDialogListener {
    /**
     * Both callbacks identify the check-in definition by its id string.
     */
    void onOk(String defId, String message);
    void onCancel(String defId);
}
