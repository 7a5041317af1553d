package com.norsato.core.activation;

/**
 * ActivationTypes that the tracking agent supports
 */
public final class ActivationType {

    /**
     * Sent as the ActivationType intent extra and as the mode byte of the activation request.
     */
    public static final int     INVITE_CODE         = 0;    //The activation carried out by entering the invitation code
    public static final int     LOGIN               = 1;    //The activation carried out by using the login credentials.
}
