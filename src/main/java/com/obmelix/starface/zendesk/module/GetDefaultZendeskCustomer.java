/*
 * Looks up the Zendesk user with the configured default-customer email and outputs it as customer.
 */
package com.obmelix.starface.zendesk.module;

import com.obmelix.zendesk.Zendesk;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

@Function
public class GetDefaultZendeskCustomer implements IBaseExecutable {

    @InputVar(label = "ZendeskApi", type = VariableType.OBJECT)
    public Object zendeskInput;

    @InputVar
    public String emailOfDefaultCustomer = "";

    /**
     * Stays null, or keeps any earlier value, when the cast or the lookup fails. Both failures are
     * only logged.
     */
    @OutputVar(label = "UserMap")
    public Object customer;

    @Override
    public void execute(IRuntimeEnvironment context) {

        Zendesk zendesk;

        try {
            // A failed cast logs and returns without attempting the lookup.
            zendesk = (Zendesk) zendeskInput;
        } catch(ClassCastException cce) {
            context.getLog().error("Invalid zendesk API object");
            return;
        }

        try {
            customer = zendesk.findUniqueUserByEmail(emailOfDefaultCustomer);
        } catch (Exception e) {
            context.getLog().error("Unable to retrieve default user");
        }
    }
}
