/*
 * Base for the group event kinds: it adds a GroupCall to CallEvent's account. QueueCallEvent is a
 * sibling branch, not a subclass, although QueueCall extends GroupCall.
 */
package com.obmelix.oci.events.group;

import com.obmelix.oci.events.call.CallEvent;
import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.GroupCall;

/**
 * An event of a call to a group.
 */
public abstract class GroupCallEvent extends CallEvent {

    private final GroupCall call;

    protected GroupCallEvent(GroupCall call, Account account) {
        super(account);
        this.call = call;
    }

    public GroupCall getCall() {
        return call;
    }
}
