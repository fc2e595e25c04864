/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface;

/**
 * The PBX's version, "major.minor.patch"; set it with -Dstarface.version=6.3.0.
 */
public class StarfaceReleaseInfo {

    public static String getVersion() {
        return System.getProperty("starface.version", "6.4.3");
    }
}
