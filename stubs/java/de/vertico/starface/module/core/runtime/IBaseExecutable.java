/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.runtime;

/**
 * A flow function: the PBX sets its input fields, calls execute and reads its output fields.
 */
public interface IBaseExecutable {

    void execute(IRuntimeEnvironment context) throws Exception;
}
