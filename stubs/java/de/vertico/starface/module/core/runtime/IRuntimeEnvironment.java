/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.runtime;

import java.io.File;

import org.apache.commons.logging.Log;

public interface IRuntimeEnvironment {

    Log getLog();

    File getInstanceDataDir();

    IComponentProvider provider();

    /**
     * The module resource of that name, or null when the module has none.
     */
    File findResourceFile(String name);

    File getResourceDescriptor(String name);
}
