/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.host;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.IComponentProvider;
import de.vertico.starface.module.core.runtime.ModelCall;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * The environment the PBX hands to the module: a log, the instance's data folder, the module's
 * resource folder and the components registered with it. It creates the PBX's script folder.
 */
public class HostRuntimeEnvironment implements IAGIRuntimeEnvironment, IComponentProvider {

    private final Log log;
    private final File instanceDataDir;
    private final File resourceDir;
    private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    private ModelCall modelCall;

    public HostRuntimeEnvironment(Log log, File instanceDataDir, File resourceDir) {
        this.log = log;
        this.instanceDataDir = instanceDataDir;
        this.resourceDir = resourceDir;
        // the hardened PBX runs root's scripts from its module repository
        new File("/var/starface/module/modules/repo").mkdirs();
    }

    public <T> void register(Class<T> type, T component) {
        components.put(type, component);
    }

    public void setModelCall(ModelCall modelCall) {
        this.modelCall = modelCall;
    }

    @Override
    public ModelCall getModelCall() {
        return modelCall;
    }

    @Override
    public Log getLog() {
        return log;
    }

    @Override
    public File getInstanceDataDir() {
        return instanceDataDir;
    }

    @Override
    public IComponentProvider provider() {
        return this;
    }

    @Override
    public <T> T fetch(Class<T> type) {
        return type.cast(components.get(type));
    }

    @Override
    public File findResourceFile(String name) {
        File file = new File(resourceDir, name);
        return file.exists() ? file : null;
    }

    @Override
    public File getResourceDescriptor(String name) {
        return findResourceFile(name);
    }
}
