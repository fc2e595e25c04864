/*
 * Checks that a handler throwing an exception does not end the directory scans. first.wav exists
 * before listening starts and its failure must be logged, and a second.wav created afterwards must
 * still reach the handler.
 */
package com.obmelix.starface.zendesk.io;

import static org.junit.Assert.assertTrue;

import com.obmelix.oci.pbx.starface.OciLogger;

import de.vertico.starface.host.RecordingLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IoDirectoryWatchServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFailingHandlerDoesNotStopTheScans() throws Exception {
        RecordingLog log = new RecordingLog();
        // Thread-safe list, since the handler may run on the service's own thread while the test
        // reads the list.
        List<String> reported = new CopyOnWriteArrayList<>();
        IoDirectoryWatchService service = new IoDirectoryWatchService(new OciLogger(log));
        service.addDirectoryWatchHandler(fileName -> {
            reported.add(new File(fileName).getName());
            throw new IllegalStateException("kaputt");
        });
        service.registerDirectory(folder.getRoot().getPath());
        folder.newFile("first.wav");
        service.startListening();
        try {
            waitFor(() -> log.contains("first.wav failed"));
            folder.newFile("second.wav");
            waitFor(() -> reported.contains("second.wav"));
        } finally {
            service.stopListening();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about ten seconds, then one last check that asserts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
