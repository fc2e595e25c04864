/*
 * Event whose meaning lies in its type alone; call and account pass unchanged to QueueCallEvent.
 */
package com.obmelix.oci.events.queue;

import com.obmelix.oci.models.Account;
import com.obmelix.oci.models.calls.QueueCall;

/**
 * The queue call has ended.
 */
public class QueueHangupEvent extends QueueCallEvent {

    public QueueHangupEvent(QueueCall call, Account account) {
        super(call, account);
    }
}
