package com.obmelix.oci.events.queue;

import com.obmelix.oci.events.call.CallEvent;
import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.QueueCall;

/**
 * An event of a call in a group's queue.
 */
public abstract class QueueCallEvent extends CallEvent {

    private final QueueCall call;

    protected QueueCallEvent(QueueCall call, Account account) {
        super(account);
        this.call = call;
    }

    public QueueCall getCall() {
        return call;
    }
}
