/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.runtime;

import java.util.UUID;

/**
 * The call a flow runs in; its caller leg is the channel that Asterisk commands act on.
 */
public class ModelCall {

    private final CallLeg caller;

    public ModelCall(UUID callerLegId) {
        this.caller = new CallLeg(callerLegId);
    }

    public CallLeg getCaller() {
        return caller;
    }

    public static class CallLeg {

        private final UUID callLegId;

        public CallLeg(UUID callLegId) {
            this.callLegId = callLegId;
        }

        public UUID getCallLegId() {
            return callLegId;
        }
    }
}
