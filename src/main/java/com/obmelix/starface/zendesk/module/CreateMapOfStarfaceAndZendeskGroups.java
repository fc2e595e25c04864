/*
 * Pairs STARFACE groups with Zendesk groups whose name equals the STARFACE group description,
 * ignoring case, and outputs the pairs keyed by STARFACE account id. Zendesk groups are fetched
 * once and compared against every group from the GroupHandler. A bad client input or a failed
 * fetch is logged and ends execute before groupMap is assigned.
 */
package com.obmelix.starface.zendesk.module;

import com.obmelix.zendesk.Zendesk;
import com.obmelix.zendesk.model.Group;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;
import de.vertico.starface.persistence.connector.GroupHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Function(visibility = Visibility.Private)
public class CreateMapOfStarfaceAndZendeskGroups implements IBaseExecutable {

    @InputVar(label = "ZendeskApi", type = VariableType.OBJECT)
    public Object zendeskInput;

    @OutputVar
    public Map<Integer, Group> groupMap;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        Zendesk zendesk;

        try {
            zendesk = (Zendesk) zendeskInput;
        } catch(ClassCastException cce) {
            context.getLog().error("Invalid zendesk API object");
            return;
        }

        List<Group> zendeskGroups;
        try {
            zendeskGroups = zendesk.getGroups();
        } catch(Exception e) {
            context.getLog().error("Unable to get groups from Zendesk", e);
            return;
        }

        GroupHandler groupHandler =(GroupHandler) context.provider().fetch(GroupHandler.class);
        List<de.vertico.starface.persistence.databean.core.Group> starfaceGroups = groupHandler.getGroups();
        // Sized to the STARFACE group count, since each group adds at most one entry.
        groupMap = new HashMap<>(starfaceGroups.size());

        // matching by name ...
        for(de.vertico.starface.persistence.databean.core.Group group: starfaceGroups) {
            for (Group zendeskGroup : zendeskGroups) {
                // First match wins. With Zendesk groups "support" and "SUPPORT", a STARFACE group
                // described "Support" with account 42 maps 42 to "support". A group with no match
                // gets no entry.
                if (group.getDescription().equalsIgnoreCase(zendeskGroup.getName())) {
                    context.getLog().info(zendeskGroup.getName() + " mapped to " + group.getDescription());
                    groupMap.put(group.getAccountId(), zendeskGroup);
                    break;
                }
            }
        }
    }
}
