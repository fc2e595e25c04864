/*
 * Event whose meaning lies in its type alone; call and account pass unchanged to GroupCallEvent.
 */
package com.obmelix.oci.events.group;

import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.GroupCall;

/**
 * The group call has ended.
 */
public class GroupHangupEvent extends GroupCallEvent {

    public GroupHangupEvent(GroupCall call, Account account) {
        super(call, account);
    }
}
