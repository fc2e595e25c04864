package com.obmelix.oci.events.group;

import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.GroupCall;

/**
 * The group call rings at the account.
 */
public class GroupRingingEvent extends GroupCallEvent {

    public GroupRingingEvent(GroupCall call, Account account) {
        super(call, account);
    }
}
