/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.starface.core.component.utils.mailbranding;

public enum TemplateType {
    ADMIN
}
