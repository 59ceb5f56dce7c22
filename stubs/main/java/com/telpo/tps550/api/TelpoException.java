// Stand-in for the Telpo TPS SDK's base exception (com.telpo.tps550.api.TelpoException).
package com.telpo.tps550.api;

public class TelpoException extends Exception {
    public TelpoException() {
    }
}
