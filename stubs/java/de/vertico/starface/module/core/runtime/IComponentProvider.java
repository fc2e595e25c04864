/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.runtime;

/**
 * Hands out the PBX components, such as MailComponent or GroupHandler, by their class.
 */
public interface IComponentProvider {

    <T> T fetch(Class<T> type);
}
