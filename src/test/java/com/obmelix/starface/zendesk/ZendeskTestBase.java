/*
 * Shared setup for the Zendesk tests: one ZendeskStandIn per test class, seeded from a JSON file,
 * plus helpers that build module settings, poll for conditions, and find tickets and users in the
 * server's maps under the zendesk lock.
 */
package com.obmelix.starface.zendesk;

import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.vertico.starface.host.RecordingLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

import zendesk.ZendeskStandIn;

/**
 * Runs the Zendesk stand-in in-process, on a free port, for the tests of a class.
 */
public abstract class ZendeskTestBase {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    protected static ZendeskStandIn zendesk;
    protected static String address;

    /**
     * JUnit makes a new test-class instance for each test, so each test's log holds only its own
     * messages.
     */
    protected final RecordingLog log = new RecordingLog();

    @BeforeClass
    public static void startZendesk() throws Exception {
        // Port 0 lets the server pick a free port, which is read back below once it has started.
        zendesk = new ZendeskStandIn(new File("stubs/zendesk-seed.json"), 0, new File("target/zendesk-standin.p12"));
        zendesk.start();
        address = "localhost:" + zendesk.getPort();
    }

    @AfterClass
    public static void stopZendesk() {
        zendesk.stop();
    }

    /**
     * The host example's settings, pointed at the stand-in and at a new instance folder.
     */
    protected static Properties settings() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/host.properties")) {
            settings.load(in);
        }
        settings.setProperty("zendesk.address", address);
        settings.setProperty("instance", folder.newFolder().getPath());
        return settings;
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to ten seconds; fail throws AssertionError and ends the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting: " + what);
            }
            Thread.sleep(50);
        }
    }

    protected static ObjectNode entity(String type, long id) {
        synchronized (zendesk) {
            return zendesk.entities.get(type).get(id);
        }
    }

    /**
     * The ticket of the call from caller to dialed, found by its subject, or null.
     */
    protected static ObjectNode ticket(String caller, String dialed) {
        synchronized (zendesk) {
            for (ObjectNode ticket : zendesk.entities.get("tickets").values()) {
                // path() yields an empty text for a ticket without a subject, so that ticket is
                // skipped rather than throwing.
                if (ticket.path("subject").asText().equals("Anruf von " + caller + " an " + dialed)) {
                    return ticket;
                }
            }
            return null;
        }
    }

    protected static ObjectNode user(String phone) {
        synchronized (zendesk) {
            for (ObjectNode user : zendesk.entities.get("users").values()) {
                // Exact match on phone; if several users match, the map's iteration order picks
                // the one returned.
                if (user.path("phone").asText().equals(phone)) {
                    return user;
                }
            }
            return null;
        }
    }
}
