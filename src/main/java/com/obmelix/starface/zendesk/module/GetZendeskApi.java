/*
 * Creates the Zendesk client from the configured address and credentials and outputs it as
 * ZendeskApi. Other functions in this package take a client as an Object input and cast it to
 * Zendesk.
 */
package com.obmelix.starface.zendesk.module;

import com.obmelix.zendesk.ZendeskApi;

import de.vertico.starface.module.core.model.VariableType;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

@Function
public class GetZendeskApi implements IBaseExecutable {

    @InputVar(label = "RemoteAddress")
    public String remoteAddress = "";
    @InputVar(label = "User")
    public String user = "";
    @InputVar(label = "Password")
    public String password = "";

    @OutputVar(label = "ZendeskApi", type = VariableType.OBJECT)
    public ZendeskApi zendeskApi;

    @Override
    public void execute(IRuntimeEnvironment iRuntimeEnvironment) throws Exception {

        // Any exception from the constructor propagates out of execute, and no client is output.
        zendeskApi = new ZendeskApi(remoteAddress, user, password);
    }
}
