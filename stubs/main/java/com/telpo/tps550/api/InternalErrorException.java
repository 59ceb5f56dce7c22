// Stand-in for the Telpo TPS SDK's InternalErrorException (the platform IC card service is missing).
package com.telpo.tps550.api;

public class InternalErrorException extends TelpoException {
    public InternalErrorException() {
    }
}
