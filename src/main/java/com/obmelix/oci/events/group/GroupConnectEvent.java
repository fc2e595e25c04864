package com.obmelix.oci.events.group;

import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.GroupCall;

/**
 * The group call is answered by the account.
 */
public class GroupConnectEvent extends GroupCallEvent {

    public GroupConnectEvent(GroupCall call, Account account) {
        super(call, account);
    }
}
