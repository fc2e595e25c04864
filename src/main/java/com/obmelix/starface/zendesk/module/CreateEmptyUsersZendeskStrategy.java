/*
 * Builds an EmptyUsersZendeskEventStrategy from the Zendesk client, the group and user maps, the
 * default customer, recording and mail settings. It exposes the result as the Strategy output and
 * hands it to the dispatcher fetched from the provider. Unlike CreateDefaultUserZendeskStrategy it
 * takes no post-call time. The client and customer inputs are cast here, so a wrong type throws
 * ClassCastException out of execute, while null passes through. Email sending is switched off
 * before construction when no recipients are given.
 */
package com.obmelix.starface.zendesk.module;

import com.obmelix.starface.zendesk.EmptyUsersZendeskEventStrategy;
import com.obmelix.starface.zendesk.ZendeskDispatcher;
import com.obmelix.starface.zendesk.ZendeskEventStrategy;
import com.obmelix.zendesk.Zendesk;
import com.obmelix.zendesk.model.Group;
import com.obmelix.zendesk.model.User;

import de.starface.core.component.utils.MailComponent;
import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

@Function
public class CreateEmptyUsersZendeskStrategy implements IBaseExecutable {

    @InputVar(type = VariableType.OBJECT)
    public Object zendeskInput;

    @InputVar
    public Map<Integer, Group> groupMap;

    @InputVar
    public Map<Integer, User> userMap;

    @InputVar
    public Object defaultCustomerInput;

    @InputVar
    public boolean recordCall;

    @InputVar
    public boolean moveCallRecords;

    @InputVar
    public boolean sendViaEmail = false;

    @InputVar(type = VariableType.LIST)
    public List<List<String>> recipients;


    @OutputVar(label = "Strategy", type = VariableType.OBJECT)
    public ZendeskEventStrategy strategy;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {


        // Only the outer list is checked, so [[]] passes and leaves sendViaEmail true with no
        // addresses to send to.
        if(sendViaEmail && ((recipients == null) || recipients.isEmpty() )) {
            context.getLog().warn("No email address given");
            sendViaEmail = false;
        }

        Log log = context.getLog();
        File path2instance = context.getInstanceDataDir();
        Zendesk zendeskApi = (Zendesk) zendeskInput;
        User defaultCustomer = (User) defaultCustomerInput;

        MailComponent mailComponent = (MailComponent) context.provider().fetch(MailComponent.class);
        // Only the first inner list is passed on: [[A, B], [C]] gives [A, B], and a null or empty
        // outer list gives an empty list.
        List<String> firstRecipients = ((recipients == null) || recipients.isEmpty())
                ? Collections.<String>emptyList() : recipients.get(0);
        strategy = new EmptyUsersZendeskEventStrategy(path2instance, zendeskApi, groupMap, userMap, defaultCustomer,
                                                        recordCall, moveCallRecords, mailComponent,sendViaEmail,
                                                        firstRecipients, log);
        // The dispatcher that the PBX registered starts once it has the strategy to forward events to.
        ((ZendeskDispatcher) context.provider().fetch(ZendeskDispatcher.class)).setOciEventHandler(strategy);
    }
}
