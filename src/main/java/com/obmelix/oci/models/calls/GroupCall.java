/*
 * Immutable holder of a group call's id, called group, outside party and dialed number, all set
 * once in the constructor with no checks.
 */
package com.obmelix.oci.models.calls;

import com.obmelix.oci.models.Account;

import java.util.UUID;

/**
 * A call from outside to a group: the group called, the caller and the number dialed.
 */
public class GroupCall {

    private final UUID id;
    private final Account group;
    private final Remote remote;
    private final String dialedNumber;

    public GroupCall(UUID id, Account group, Remote remote, String dialedNumber) {
        this.id = id;
        this.group = group;
        this.remote = remote;
        this.dialedNumber = dialedNumber;
    }

    public UUID getId() {
        return id;
    }

    public Account getGroup() {
        return group;
    }

    public Remote getRemote() {
        return remote;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    @Override
    public String toString() {
        // Reads remote.getNumber() here, so a call built with a null remote throws
        // NullPointerException when printed; otherwise it gives e.g. "Call <uuid> from +4930111111
        // to 0301".
        return "Call " + id + " from " + remote.getNumber() + " to " + dialedNumber;
    }
}
