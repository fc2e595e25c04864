/*
 * Stand-in for STARFACE's module API: the PBX that loads this module is not served by any registry.
 */
package de.vertico.starface.module.core.runtime.functions.system;

import de.vertico.commons.io.CircularByteArrayOutputStream;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Runs a shell command as the module's user and keeps the last bufferSize bytes of each output.
 */
public class Execute4 implements IBaseExecutable {

    public String command = "";
    public int bufferSize = 1024;

    public String output = "";
    public String errorOutput = "";
    public int resultCode = 0;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        run("bash", "-c", command);
    }

    protected void run(String... commandLine) throws Exception {
        Process proc = new ProcessBuilder(commandLine).start();
        proc.getOutputStream().close();
        CircularByteArrayOutputStream stdOut = new CircularByteArrayOutputStream(bufferSize);
        CircularByteArrayOutputStream errOut = new CircularByteArrayOutputStream(bufferSize);
        Thread outCopy = copy(proc.getInputStream(), stdOut);
        Thread errCopy = copy(proc.getErrorStream(), errOut);
        resultCode = proc.waitFor();
        outCopy.join();
        errCopy.join();
        output = new String(stdOut.toByteArray());
        errorOutput = new String(errOut.toByteArray());
    }

    private static Thread copy(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(() -> {
            try {
                IOUtils.copy(in, out);
            } catch (IOException e) {
                // the process has gone
            }
        });
        thread.start();
        return thread;
    }
}
