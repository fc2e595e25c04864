/*
 * Polls the registered directories on one background thread and passes the absolute path of each
 * file not seen before to every added handler. startListening schedules the scan, and
 * stopListening shuts the thread down and drops it, so listening can be started again afterwards.
 * Seen files are kept in foundFiles, which nothing clears, so a restart does not report them
 * again.
 */
package com.obmelix.starface.zendesk.io;

import com.obmelix.oci.pbx.starface.OciLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IoDirectoryWatchService implements DirectoryWatchService {

    private final Set<DirectoryWatchHandler> handlerSet = new HashSet<>();
    private final Set<String> pathSet = new HashSet<>();

    private ScheduledExecutorService service;

    /**
     * Scan interval in milliseconds. With fixed-rate scheduling on one thread, a slow scan delays
     * the next one rather than overlapping it.
     */
    private static final long PERIOD = 2000;
    private final OciLogger log;

    private final Set<File> foundFiles = new HashSet<>();

    public IoDirectoryWatchService(OciLogger log) {
        this.log = log;
    }

    @Override
    public void addDirectoryWatchHandler(DirectoryWatchHandler handler) {
        handlerSet.add(handler);
    }

    @Override
    public void registerDirectory(String path) throws IOException {
        pathSet.add(path);
    }

    @Override
    public void startListening() {
        service = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0, so the first scan runs at once and reports every file already present
        // in the registered directories.
        service.scheduleAtFixedRate(() -> {

            for (String path : pathSet) {
                File[] files = new File(path).listFiles();
                // directory missing or unreadable
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    if ((f != null) && !foundFiles.contains(f)) {
                        notifyListeners(f);
                        // Recorded after notifying. A RuntimeException from a handler is caught in
                        // notifyListeners, so the file is still marked as seen.
                        foundFiles.add(f);
                    }
                }
            }
        }, 0, PERIOD, TimeUnit.MILLISECONDS);
    }

    private void notifyListeners(File f) {
        for (DirectoryWatchHandler h : handlerSet) {
            // a failing handler must not end the scheduled scans
            try {
                h.onFileCreated(f.getAbsolutePath());
            } catch (RuntimeException e) {
                log.error("Handling " + f.getAbsolutePath() + " failed", e);
            }
        }
    }

    @Override
    public void stopListening() {
        try {
            service.shutdownNow();
            // After the interrupt from shutdownNow, waits until a running scan ends, so once this
            // returns normally no handler is still being called.
            service.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            log.error("Await termination was disrupted!", e);
        } finally {
            service = null;
        }
    }

    @Override
    public void removeDirectoryWatchHandler(DirectoryWatchHandler handler) {
        handlerSet.remove(handler);
    }
}
