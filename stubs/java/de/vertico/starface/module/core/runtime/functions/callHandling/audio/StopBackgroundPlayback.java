/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

/**
 * Stops the sound played to the caller; nothing plays here, so there is nothing to stop.
 */
public class StopBackgroundPlayback implements IBaseExecutable {

    @Override
    public void execute(IRuntimeEnvironment context) {
    }
}
