/*
 * Tests OCopyFile by setting source, destination and forceOverwrite, calling execute and reading
 * successful, in a fresh temporary folder for each test with an ExecutorComponent registered in
 * the context. The cases are a file copied into a missing folder, a directory's contents copied
 * recursively, an existing target kept unless forced, and a missing source.
 */
package com.obmelix.starface.zendesk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.starface.core.component.concurrent.ExecutorComponent;
import de.vertico.starface.host.HostRuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.impl.SimpleLog;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OCopyFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HostRuntimeEnvironment context;

    @Before
    public void createContext() {
        context = new HostRuntimeEnvironment(new SimpleLog("Test"), folder.getRoot(), new File(folder.getRoot(), "resources"));
        context.register(ExecutorComponent.class, new ExecutorComponent());
    }

    private boolean copy(String source, String destination, boolean forceOverwrite) throws Exception {
        OCopyFile copy = new OCopyFile();
        copy.source = source;
        copy.destination = destination;
        copy.forceOverwrite = forceOverwrite;
        copy.execute(context);
        return copy.successful;
    }

    private File write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Commons IO creates missing parent folders, so paths like "quelle/unter/b.txt" work.
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copiesAFileIntoANewFolder() throws Exception {
        // The source name contains an apostrophe and still copies.
        File source = write("quelle's.txt", "Inhalt");
        assertTrue(copy(source.getPath(), folder.getRoot() + "/neu/ziel.txt", false));
        assertEquals("Inhalt", read("neu/ziel.txt"));
    }

    @Test
    public void copiesTheContentsOfADirectory() throws Exception {
        write("quelle/a.txt", "a");
        write("quelle/unter/b.txt", "b");
        // The destination ends in a slash, and the contents of quelle land directly in ziel,
        // subfolders included.
        assertTrue(copy(folder.getRoot() + "/quelle", folder.getRoot() + "/ziel/", false));
        assertEquals("a", read("ziel/a.txt"));
        assertEquals("b", read("ziel/unter/b.txt"));
    }

    @Test
    public void keepsAnExistingFileUnlessForced() throws Exception {
        File source = write("neu.txt", "neu");
        File target = write("alt.txt", "alter Inhalt");
        assertTrue(copy(source.getPath(), target.getPath(), false));
        // Without force the call still reports success but leaves the old content in place.
        assertEquals("alter Inhalt", read("alt.txt"));
        assertTrue(copy(source.getPath(), target.getPath(), true));
        assertEquals("neu", read("alt.txt"));
    }

    @Test
    public void missingSourceIsNotSuccessful() throws Exception {
        assertFalse(copy(folder.getRoot() + "/fehlt.txt", folder.getRoot() + "/ziel.txt", true));
        // A failed copy creates no target file.
        assertFalse(new File(folder.getRoot(), "ziel.txt").exists());
    }
}
