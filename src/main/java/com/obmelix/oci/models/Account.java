package com.obmelix.oci.models;

/**
 * A PBX account, a user's or a group's.
 */
public class Account {

    private final long id;

    public Account(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
