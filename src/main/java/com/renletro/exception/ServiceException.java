package com.renletro.exception;

/**
 * Unchecked: a failed call to the Weipos service.
 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
