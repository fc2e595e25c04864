/*
 * Zendesk ticket built from a call: requester id, subject and first comment are set once by the
 * three-argument constructor, while the empty constructor leaves them null.
 */
package com.obmelix.zendesk.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.obmelix.common.valueobjects.Phonenumber;

public class Ticket extends ZendeskEntity {

    private static final String SUBJECT = "Anruf von %s an %s";
    private static final String FIRST_COMMENT = "Telefonanruf von %s an %s";

    @JsonProperty("requester_id")
    private Long requesterId;
    @JsonProperty
    private String subject;
    @JsonProperty
    private Comment comment;

    public Ticket() {
    }

    /**
     * A new ticket for the requester about a call from caller to callee.
     */
    public Ticket(User requester, Phonenumber caller, String callee) {
        this.requesterId = requester.getId();
        // %s uses Phonenumber.toString, so caller +4930111111 and callee 0301 give "Anruf von
        // +4930111111 an 0301", the exact subject ZendeskTestBase.ticket searches for.
        this.subject = String.format(SUBJECT, caller, callee);
        this.comment = new Comment(String.format(FIRST_COMMENT, caller, callee), null);
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "Ticket "+id+" ("+subject+")";
    }
}
