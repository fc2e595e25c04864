/*
 * Callback contract with one method per event family; GroupCallEvent and QueueCallEvent also
 * extend CallEvent, as separate branches.
 */
package com.obmelix.oci;

import com.obmelix.oci.events.call.CallEvent;
import com.obmelix.oci.events.group.GroupCallEvent;
import com.obmelix.oci.events.queue.QueueCallEvent;

/**
 * Receives the PBX's call events.
 */
public interface OciEventHandler {

    void onCallEvent(CallEvent event);

    void onGroupCallEvent(GroupCallEvent event);

    void onQueueCallEvent(QueueCallEvent event);
}
