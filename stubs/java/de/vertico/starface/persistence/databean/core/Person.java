/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.persistence.databean.core;

/**
 * A PBX user with an account.
 */
public class Person {

    private final long accountid;
    private final String name;
    private final String email;

    public Person(long accountid, String name, String email) {
        this.accountid = accountid;
        this.name = name;
        this.email = email;
    }

    public long getAccountid() {
        return accountid;
    }

    public String getName() {
        return name;
    }

    public String getEmailFromPersonData() {
        return email;
    }
}
