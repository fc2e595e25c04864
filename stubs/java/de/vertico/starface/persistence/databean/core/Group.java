/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.persistence.databean.core;

/**
 * A PBX group: its account id and the description it is shown under.
 */
public class Group {

    private final int accountId;
    private final String description;

    public Group(int accountId, String description) {
        this.accountId = accountId;
        this.description = description;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getDescription() {
        return description;
    }
}
