/*
 * Zendesk group that adds only a name to ZendeskEntity's id.
 */
package com.obmelix.zendesk.model;

public class Group extends ZendeskEntity {

    private String name;

    public String getName() {
        return name;
    }
}
