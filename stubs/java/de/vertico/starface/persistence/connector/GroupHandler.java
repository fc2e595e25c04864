/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.core.Group;

import java.util.List;

/**
 * Serves the groups that the PBX was given.
 */
public class GroupHandler {

    private final List<Group> groups;

    public GroupHandler(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
