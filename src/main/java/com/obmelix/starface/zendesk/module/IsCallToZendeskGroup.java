/*
 * Tells whether the called STARFACE account is a key of the group map, which marks a call to a
 * group mapped to Zendesk.
 */
package com.obmelix.starface.zendesk.module;

import com.obmelix.zendesk.model.Group;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

@Function
public class IsCallToZendeskGroup implements IBaseExecutable {

    @InputVar(label = "CalledAccount", type = VariableType.STARFACE_ACCOUNT)
    public int calledAccount = -1;

    @InputVar(label = "GroupMap", type = VariableType.OBJECT)
    public Map<Integer, Group> groupMap;

    @OutputVar(label = "IsZendeskGroupCall", type = VariableType.BOOLEAN)
    public boolean isZendeskGroupCall = false;

    @Override
    public void execute(IRuntimeEnvironment iRuntimeEnvironment) throws Exception {
        // The int is boxed to Integer to match the map keys. With {42: g}, account 42 yields true
        // and 7 yields false; an unset account keeps -1.
        isZendeskGroupCall = groupMap.containsKey(calledAccount);
    }
}
