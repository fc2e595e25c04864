/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.model;

public enum VariableType {
    OBJECT, LIST, BOOLEAN, STARFACE_ACCOUNT, FILE_RESOURCE
}
