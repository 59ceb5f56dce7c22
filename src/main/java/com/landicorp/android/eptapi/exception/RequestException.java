package com.landicorp.android.eptapi.exception;

/**
 * A request to the POS device service failed (the service is absent, the Binder call failed, or the
 * service refused the request with an error code).
 */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
