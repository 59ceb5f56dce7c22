package com.renletro.api;

/**
 * A Weipos service that ServiceRegistry maps to its Base class; no member is called in the project.
 */
public interface PrinterHandler {
}
