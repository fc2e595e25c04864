/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.starface.core.component.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The PBX's shared thread pool; its threads don't keep the JVM alive.
 */
public class ExecutorComponent {

    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledExecutorService getExecutorService() {
        return executorService;
    }
}
