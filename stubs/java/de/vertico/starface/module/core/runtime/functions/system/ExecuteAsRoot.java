/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.runtime.functions.system;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

/**
 * Runs a script file as root. The stand-in runs it as the user of this JVM, which is root where
 * the PBX's own part is played by root.
 */
public class ExecuteAsRoot extends Execute4 {

    public String commandFile;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        run("bash", commandFile);
    }
}
