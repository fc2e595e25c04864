/*
 * Tests the module's flow functions one by one: each test sets a function's public input fields,
 * calls execute with a HostRuntimeEnvironment and reads its output fields. The context holds PBX
 * groups 2001 and 2003, persons 1001 and 1003 and a ZendeskDispatcher, and zendeskApi talks to the
 * server that ZendeskTestBase starts.
 */
package com.obmelix.starface.zendesk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelix.starface.zendesk.DefaultUserZendeskEventStrategy;
import com.obmelix.starface.zendesk.ZendeskDispatcher;
import com.obmelix.starface.zendesk.ZendeskTestBase;
import com.obmelix.zendesk.ZendeskApi;
import com.obmelix.zendesk.model.User;

import de.vertico.starface.host.HostRuntimeEnvironment;
import de.vertico.starface.persistence.connector.GroupHandler;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Group;
import de.vertico.starface.persistence.databean.core.Person;

import java.util.Arrays;
import java.util.Collections;

import org.apache.http.client.HttpResponseException;
import org.junit.Before;
import org.junit.Test;

public class FlowFunctionsTest extends ZendeskTestBase {

    private HostRuntimeEnvironment context;
    /**
     * Registered in the context; the last test shows that building a strategy makes it start.
     */
    private final ZendeskDispatcher dispatcher = new ZendeskDispatcher();
    private ZendeskApi zendeskApi;

    @Before
    public void createContext() throws Exception {
        context = new HostRuntimeEnvironment(log, folder.newFolder(), null);
        // Group 2001's name differs from the Zendesk group's only in case, while 2003 is left out
        // of the map built below.
        context.register(GroupHandler.class, new GroupHandler(Arrays.asList(new Group(2001, "support"), new Group(2003, "Empfang"))));
        // Only person 1001's email belongs to a Zendesk user; 1003 is skipped below.
        context.register(PersonAndAccountHandler.class, new PersonAndAccountHandler(Arrays.asList(
                new Person(1001, "Anna Agent", "anna.agent@example.com"), new Person(1003, "Carl Neu", "carl.neu@example.com"))));
        context.register(ZendeskDispatcher.class, dispatcher);
        zendeskApi = new ZendeskApi(address, "admin@example.com", "secret");
    }

    @Test
    public void zendeskApiNeedsTheRightPassword() throws Exception {
        GetZendeskApi getApi = new GetZendeskApi();
        getApi.remoteAddress = address;
        getApi.user = "admin@example.com";
        getApi.password = "falsch";
        try {
            getApi.execute(context);
            fail("wrong password accepted");
        } catch (HttpResponseException e) {
            // The 401 arrives as HttpResponseException, the type ZendeskResponse throws for
            // statuses of 300 or more.
            assertEquals(401, e.getStatusCode());
        }
        getApi.password = "secret";
        // The same object is reused with the right password, and its zendeskApi output then
        // answers lookups.
        getApi.execute(context);
        assertEquals("Anna Agent", getApi.zendeskApi.findUniqueUserByEmail("anna.agent@example.com").getName());
    }

    @Test
    public void defaultCustomerIsFoundByEmailOrNull() {
        GetDefaultZendeskCustomer getCustomer = new GetDefaultZendeskCustomer();
        getCustomer.zendeskInput = zendeskApi;
        getCustomer.emailOfDefaultCustomer = "default@customer.example";
        getCustomer.execute(context);
        assertEquals(Long.valueOf(6), ((User) getCustomer.customer).getId());

        // Cleared first, so the null assertion holds whether execute writes null or leaves the
        // field alone.
        getCustomer.customer = null;
        getCustomer.emailOfDefaultCustomer = "niemand@example.com";
        getCustomer.execute(context);
        assertNull(getCustomer.customer);
    }

    @Test
    public void groupsMatchByNameIgnoringCase() throws Exception {
        CreateMapOfStarfaceAndZendeskGroups createMap = new CreateMapOfStarfaceAndZendeskGroups();
        createMap.zendeskInput = zendeskApi;
        createMap.execute(context);
        // Keyed by PBX group id: only 2001 matches, and its value is the Zendesk group named
        // "Support".
        assertEquals(Collections.singleton(2001), createMap.groupMap.keySet());
        assertEquals("Support", createMap.groupMap.get(2001).getName());

        IsCallToZendeskGroup isCall = new IsCallToZendeskGroup();
        isCall.groupMap = createMap.groupMap;
        isCall.calledAccount = 2001;
        isCall.execute(context);
        assertTrue(isCall.isZendeskGroupCall);
        // One instance serves both checks; each execute overwrites isZendeskGroupCall.
        isCall.calledAccount = 2003;
        isCall.execute(context);
        assertFalse(isCall.isZendeskGroupCall);
    }

    @Test
    public void agentsAreFoundByEmailAndUnknownOnesSkipped() throws Exception {
        CreateMapOfStarfaceAndZendeskUsers createMap = new CreateMapOfStarfaceAndZendeskUsers();
        createMap.zendeskInput = zendeskApi;
        createMap.execute(context);
        assertEquals(Collections.singleton(1001), createMap.userMap.keySet());
        // PBX person 1001 maps to Zendesk user 1; 1003 has no match and is only logged.
        assertEquals(Long.valueOf(1), createMap.userMap.get(1001).getId());
        assertTrue(log.contains("Skipping Carl Neu"));
    }

    @Test
    public void strategyStartsTheDispatcherAndMailIsOffWithoutRecipients() throws Exception {
        dispatcher.initComponent(context);
        // Waits 1200 ms to show that initComponent alone does not start the dispatcher.
        Thread.sleep(1200);
        assertFalse("started without a handler", dispatcher.isStarted());

        CreateDefaultUserZendeskStrategy createStrategy = new CreateDefaultUserZendeskStrategy();
        createStrategy.zendeskInput = zendeskApi;
        createStrategy.groupMap = Collections.emptyMap();
        createStrategy.userMap = Collections.emptyMap();
        createStrategy.sendViaEmail = true;
        createStrategy.execute(context);
        // With these inputs, execute turns the sendViaEmail input back to false.
        assertFalse(createStrategy.sendViaEmail);
        assertTrue(createStrategy.strategy instanceof DefaultUserZendeskEventStrategy);
        // Building the strategy starts the dispatcher after some delay, so the test awaits it;
        // stopComponent then clears isStarted before it returns.
        await("dispatcher started", dispatcher::isStarted);
        dispatcher.stopComponent();
        assertFalse(dispatcher.isStarted());
    }
}
