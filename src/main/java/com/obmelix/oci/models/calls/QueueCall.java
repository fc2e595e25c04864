package com.obmelix.oci.models.calls;

import com.obmelix.oci.models.Account;

import java.util.UUID;

/**
 * A group call that waits in the group's queue.
 */
public class QueueCall extends GroupCall {

    public QueueCall(UUID id, Account group, Remote remote, String dialedNumber) {
        super(id, group, remote, dialedNumber);
    }
}
