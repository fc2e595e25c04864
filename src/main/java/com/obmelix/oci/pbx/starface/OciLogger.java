package com.obmelix.oci.pbx.starface;

import org.apache.commons.logging.Log;

/**
 * Writes the OCI parts' messages to the module's log.
 */
public class OciLogger {

    private final Log log;

    public OciLogger(Log log) {
        this.log = log;
    }

    public void info(String message) {
        log.info(message);
    }

    public void error(String message, Throwable t) {
        log.error(message, t);
    }
}
