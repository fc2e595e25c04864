/*
 * End-to-end tests: each starts the module through ModuleHost with chosen settings and drives
 * calls with text commands such as ring, connect, hangup and record. It then checks the tickets,
 * users, displays, comments and uploads held by ZendeskStandIn, or the files in the instance
 * folder. Waits poll with await; where a test must show that something did not happen, it sleeps a
 * fixed second instead.
 */
package com.obmelix.starface.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obmelix.common.valueobjects.Phonenumber;

import de.vertico.starface.host.ModuleHost;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Calls through the host example, as the PBX hands them to the module, against the stand-in.
 */
public class ZendeskEventStrategyTest extends ZendeskTestBase {

    private ModuleHost host;
    private ZendeskEventStrategy strategy;
    private File instance;

    private void startModule(String key, String value, String... more) throws Exception {
        Properties settings = settings();
        settings.setProperty(key, value);
        // more holds key, value pairs, so its length must be even: an odd count throws
        // ArrayIndexOutOfBoundsException at more[i + 1].
        for (int i = 0; i < more.length; i += 2) {
            settings.setProperty(more[i], more[i + 1]);
        }
        // Kept so the recording tests can count the files in its monitor and RecordedCalls
        // subfolders.
        instance = new File(settings.getProperty("instance"));
        host = new ModuleHost(settings, log);
        strategy = host.start();
        // Commands are sent only after the dispatcher reports started; await fails the test after
        // ten seconds.
        await("module started", host.getDispatcher()::isStarted);
    }

    @After
    public void stopModule() throws Exception {
        host.command("quit");
    }

    /**
     * Rings, waits until the caller's lookup has found a customer or none, connects the agent and
     * returns the call's ticket.
     */
    private ObjectNode call(String kind, String name, int group, String caller, String dialed, int agent) throws Exception {
        host.command("ring " + kind + " " + name + " " + group + " " + caller + " " + dialed);
        // Builds a Phonenumber from caller, so only numeric callers work here, and the anonymous
        // test sends its commands directly. The wait ends on either a cached customer or the
        // not-found message, so known and unknown callers both pass it.
        await("lookup of " + caller, () -> strategy.customerCache.getIfPresent(new Phonenumber(caller)) != null
                || log.contains("No user found for phone number " + caller));
        host.command("connect " + name + " " + agent);
        await("ticket for " + caller, () -> ticket(caller, dialed) != null);
        return ticket(caller, dialed);
    }

    private boolean displayed(long agent, ObjectNode ticket) {
        synchronized (zendesk) {
            return zendesk.displays.contains(agent + "/" + ticket.get("id").asLong());
        }
    }

    @Test
    public void knownCallersTicketIsShownToTheAnsweringAgent() throws Exception {
        startModule("strategy", "default");
        ObjectNode ticket = call("group", "k1", 2001, "+4930111111", "0301", 1001);
        assertEquals(3, ticket.get("requester_id").asLong());
        // PBX agent 1001 answers, but the display is checked for Zendesk user 1, the id
        // FlowFunctionsTest maps 1001 to.
        await("ticket shown", () -> displayed(1, ticket));
    }

    @Test
    public void unknownCallersNumberGoesToTheCustomerTheAgentSet() throws Exception {
        startModule("strategy", "default");
        ObjectNode ticket = call("group", "u1", 2001, "+4930999001", "0302", 1002);
        // The unknown caller's ticket gets requester 6, the id that FlowFunctionsTest's
        // default-customer lookup returns.
        assertEquals(6, ticket.get("requester_id").asLong());
        await("ticket shown", () -> displayed(2, ticket));
        // the agent sets the caller's customer, who has a phone already, during the call
        synchronized (zendesk) {
            // ticket() returns the node stored in zendesk.entities, so this put changes the
            // server's copy directly.
            ticket.put("requester_id", 4);
        }
        host.command("hangup u1");
        // After hangup the number appears in user 4's user_fields, while the phone field keeps its
        // own number.
        await("number learned", () -> entity("users", 4).get("user_fields").toString().contains("+4930999001"));
        assertEquals("+4940222222", entity("users", 4).get("phone").asText());
        assertEquals("user fields keyed by their keys", 3, entity("users", 4).get("user_fields").size());

        ObjectNode left = call("group", "u2", 2001, "+4930999002", "0302", 1002);
        host.command("hangup u2");
        // A fixed wait, since an absence cannot be awaited; the second call's requester was never
        // changed, so its number must not be written to user 6.
        Thread.sleep(1000);
        assertEquals(6, left.get("requester_id").asLong());
        assertFalse(entity("users", 6).toString().contains("+4930999002"));
    }

    @Test
    public void emptyUsersStrategyCreatesUnknownCallersAndGivesAnonymousOnesTheDefault() throws Exception {
        startModule("strategy", "empty");
        ObjectNode ticket = call("group", "e1", 2001, "+4930777001", "0303", 1001);
        ObjectNode created = user("+4930777001");
        assertEquals(created.get("id").asLong(), ticket.get("requester_id").asLong());
        assertEquals("+4930777001", created.get("name").asText());
        await("ticket shown", () -> displayed(1, ticket));

        // Sent directly because call() would build Phonenumber("anonymous"), which the pattern
        // rejects; the ticket subject then shows the caller as "0".
        host.command("ring group e2 2001 anonymous 0303");
        host.command("connect e2 1001");
        await("anonymous caller's ticket", () -> ticket("0", "0303") != null);
        assertEquals(6, ticket("0", "0303").get("requester_id").asLong());
        // No user with phone "0" exists, so the anonymous caller was not created as a user.
        assertNull(user("0"));
    }

    @Test
    public void queueCallWorksLikeAGroupCallAndUnmappedGroupsAreIgnored() throws Exception {
        startModule("strategy", "default");
        // found by the user field mobile_number
        ObjectNode ticket = call("queue", "q1", 2002, "+4917222222", "0304", 1002);
        assertEquals(4, ticket.get("requester_id").asLong());
        await("ticket shown", () -> displayed(2, ticket));

        host.command("ring group x1 2003 +4930111111 0305");
        host.command("connect x1 1001");
        Thread.sleep(1000);
        assertNull(ticket("+4930111111", "0305"));
        synchronized (zendesk) {
            // Exactly one ticket ends with " an 0304", so the queue call's events made no second
            // ticket.
            assertEquals(1, zendesk.entities.get("tickets").values().stream()
                    .filter(t -> t.get("subject").asText().endsWith(" an 0304")).count());
        }
    }

    private static int count(File folder) {
        String[] files = folder.list();
        // list() returns null for a missing folder, which is counted as 0, so await can poll
        // RecordedCalls before it exists.
        return files == null ? 0 : files.length;
    }

    private List<ObjectNode> comments(ObjectNode ticket) {
        synchronized (zendesk) {
            return zendesk.comments.get(ticket.get("id").asLong());
        }
    }

    @Test
    public void recordingIsUploadedMailedAndMoved() throws Exception {
        startModule("moveCallRecords", "true", "sendViaEmail", "true");
        ObjectNode ticket = call("group", "r1", 2001, "+4930666001", "0306", 1001);
        host.command("hangup r1");
        host.command("record r1");
        // Two comments: the first from ticket creation, the second carrying the upload.
        await("recording attached", () -> comments(ticket).size() == 2);
        String token = comments(ticket).get(1).get("uploads").get(0).asText();
        synchronized (zendesk) {
            // The upload token leads to the stored bytes; more than 16000 of them shows that real
            // content arrived.
            assertTrue(zendesk.uploads.get(token).length > 16000);
        }
        await("recording moved", () -> count(new File(instance, "RecordedCalls")) == 1);
        // The file left monitor for RecordedCalls, and the log names both mail recipients.
        assertEquals(0, count(new File(instance, "monitor")));
        assertTrue(log.contains("Mail from STARFACE Zendesk-Connector to [leitung@example.com, archiv@example.com]"));
    }

    @Test
    public void recordingIsDeletedWhenNotMovedAndNotMailedWhenOff() throws Exception {
        startModule("moveCallRecords", "false", "sendViaEmail", "false");
        ObjectNode ticket = call("group", "r2", 2001, "+4930666002", "0306", 1001);
        host.command("record r2");
        await("recording attached", () -> comments(ticket).size() == 2);
        await("recording deleted", () -> count(new File(instance, "monitor")) == 0);
        assertFalse(new File(instance, "RecordedCalls").exists());
        // With both options off, the recording is removed from monitor, RecordedCalls is never
        // created and no mail is logged.
        assertFalse(log.contains("Mail from"));
    }
}
