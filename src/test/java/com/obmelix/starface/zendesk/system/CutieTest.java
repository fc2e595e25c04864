package com.obmelix.starface.zendesk.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.vertico.starface.host.HostRuntimeEnvironment;
import de.vertico.starface.host.RecordingLog;
import de.vertico.starface.module.core.runtime.ModelCall;

import java.io.File;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CutieTest {

    private final RecordingLog log = new RecordingLog();
    private final HostRuntimeEnvironment context = new HostRuntimeEnvironment(log, new File("target"), new File("target"));

    @Before
    public void registerComponents() {
        context.register(ExecutorComponent.class, new ExecutorComponent());
        context.register(ModuleBusinessObject.class, new ModuleBusinessObject(log));
    }

    @After
    public void resetVersion() {
        System.clearProperty("starface.version");
    }

    private Cutie run(String executeAs, String command, boolean asRoot) throws Exception {
        Cutie cutie = new Cutie();
        cutie.executeAs = executeAs;
        cutie.command = command;
        cutie.executeAsRoot = asRoot;
        cutie.execute(context);
        return cutie;
    }

    @Test
    public void shellCommandGivesOutputAndResultCodeInBothVersionBranches() throws Exception {
        for (String version : new String[] { "6.3.0", "6.4.3" }) {
            System.setProperty("starface.version", version);
            Cutie asRoot = run("Shell Command", "whoami; echo fehler >&2; exit 3", true);
            assertEquals(version, "root\n", asRoot.output);
            assertEquals(version, "fehler\n", asRoot.errorOutput);
            assertEquals(version, 3, asRoot.resultCode);
            assertEquals(version, "ok\n", run("Shell Command", "echo ok", false).output);
        }
        // before 6.4.3 a command not run as root runs as the module's own user
        System.setProperty("starface.version", "6.3.0");
        assertEquals("moduleuser\n", run("Shell Command", "whoami", false).output);
        // later minor and major releases are hardened too, whatever their patch number
        for (String version : new String[] { "6.5.0", "7.0.0" }) {
            System.setProperty("starface.version", version);
            assertEquals(version, "root\n", run("Shell Command", "whoami", false).output);
        }
    }

    @Test
    public void asteriskApplicationCommandIsHandedOnWithItsParameters() throws Exception {
        UUID channel = UUID.randomUUID();
        context.setModelCall(new ModelCall(channel));
        assertEquals(0, run("Asterisk Application Command", "Playback(hallo|skip)", false).resultCode);
        assertTrue(log.contains("Asterisk runs Playback [hallo|skip] on channel " + channel));
        assertEquals(0, run("Asterisk Application Command", "Answer", false).resultCode);
        assertTrue(log.contains("Asterisk runs Answer [null] on channel " + channel));
    }

    @Test
    public void asteriskApplicationCommandFailsWithoutChannelOrSyntax() throws Exception {
        assertEquals(-10, run("Asterisk Application Command", "Answer", false).resultCode);
        context.setModelCall(new ModelCall(UUID.randomUUID()));
        assertEquals(-11, run("Asterisk Application Command", "Playback(hallo", false).resultCode);
        assertEquals(-11, run("Asterisk Application Command", "(hallo)", false).resultCode);
    }
}
