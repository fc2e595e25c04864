/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.runtime;

/**
 * The environment of a flow that runs inside a call.
 */
public interface IAGIRuntimeEnvironment extends IRuntimeEnvironment {

    ModelCall getModelCall();
}
