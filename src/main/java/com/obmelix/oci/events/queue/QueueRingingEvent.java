package com.obmelix.oci.events.queue;

import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.QueueCall;

/**
 * The queue call rings at the account.
 */
public class QueueRingingEvent extends QueueCallEvent {

    public QueueRingingEvent(QueueCall call, Account account) {
        super(call, account);
    }
}
