package com.obmelix.oci.events.queue;

import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.QueueCall;

/**
 * The queue call is answered by the account.
 */
public class QueueConnectEvent extends QueueCallEvent {

    public QueueConnectEvent(QueueCall call, Account account) {
        super(call, account);
    }
}
