/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.starface.bo.callhandling.actions;

import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.logging.Log;

/**
 * Hands commands to Asterisk. No Asterisk runs here: each command is written to the log.
 */
public class ModuleBusinessObject {

    private final Log log;

    public ModuleBusinessObject(Log log) {
        this.log = log;
    }

    public void executeAsteriskApplicationCommand(UUID channelId, String application, String[] parameters) {
        log.info("Asterisk runs " + application + " " + Arrays.toString(parameters) + " on channel " + channelId);
    }
}
