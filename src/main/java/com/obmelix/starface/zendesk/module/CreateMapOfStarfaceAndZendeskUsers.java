/*
 * Maps each person returned by getPersonsWithValidAccount(false) to the Zendesk user found by that
 * person's email, keyed by the account id cast to int. Lookups run one per person, so the map
 * holds only people whose lookup returned without an exception.
 */
package com.obmelix.starface.zendesk.module;

import com.obmelix.zendesk.Zendesk;
import com.obmelix.zendesk.model.User;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Person;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Function
public class CreateMapOfStarfaceAndZendeskUsers  implements IBaseExecutable {

    @InputVar(label = "ZendeskApi", type = VariableType.OBJECT)
    public Object zendeskInput;

    /**
     * Created at field initialisation, so the output is an empty map rather than null when the
     * cast fails or no lookup succeeds.
     */
    @OutputVar(label = "UserMap")
    public Map<Integer, User> userMap = new HashMap<>();


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        Zendesk zendesk;

        try {
            zendesk = (Zendesk) zendeskInput;
        } catch(ClassCastException cce) {
            context.getLog().error("Invalid zendesk API object");
            return;
        }

        PersonAndAccountHandler personAndAccountHandler = (PersonAndAccountHandler) context.provider().fetch(PersonAndAccountHandler.class);
        List<Person> persons = personAndAccountHandler.getPersonsWithValidAccount(false);

        for(Person person: persons) {
            try {
                context.getLog().info("Adding " + person.getName() + " as agent");
                // A failed lookup skips only this person; the warning names the cause.
                User agent = zendesk.findUniqueUserByEmail(person.getEmailFromPersonData());
                userMap.put((int) person.getAccountid(), agent);
            } catch(Exception e) {
                context.getLog().warn("Skipping " + person.getName() + ": " + e);
            }
        }
    }
}
