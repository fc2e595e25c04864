/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.core.Person;

import java.util.List;

/**
 * Serves the persons that the PBX was given; all of them have a valid account.
 */
public class PersonAndAccountHandler {

    private final List<Person> persons;

    public PersonAndAccountHandler(List<Person> persons) {
        this.persons = persons;
    }

    public List<Person> getPersonsWithValidAccount(boolean withDeactivated) {
        return persons;
    }
}
