/*
 * Runs a caller-supplied command either as an Asterisk application on the current call's channel
 * or as a bash command, and publishes the output, error output and result code in its output
 * fields. execute stores the runtime context first, which every private helper then reads, and
 * picks the path from executeAs: only the application value is special, and every other value,
 * including the CLI one, goes to a shell path. The shell path depends on the Starface release:
 * from 6.4.3 on it delegates to the platform's Execute4 or ExecuteAsRoot functions, and on older
 * releases it starts bash through sudo itself.
 */
package com.obmelix.starface.zendesk.system;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.vertico.commons.io.CircularByteArrayOutputStream;
import de.vertico.starface.StarfaceReleaseInfo;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.StopBackgroundPlayback;
import de.vertico.starface.module.core.runtime.functions.system.Execute4;
import de.vertico.starface.module.core.runtime.functions.system.ExecuteAsRoot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

@Function(visibility = Visibility.Private)
public class Cutie implements IBaseExecutable {

	/**
	 * Account that non-root commands run under on releases before 6.4.3; it is created on every
	 * such run.
	 */
	private static final String EXECUTE_USER = "moduleuser";
	private final static int DEFAULT_BUFFER_SIZE = 1024;

	private static final String SHELL_COMMAND = "Shell Command";
	private static final String ASTERISK_APPLICATION_COMMAND = "Asterisk Application Command";
	private static final String ASTERISK_CLI_COMMAND = "Asterisk CLI Command";

	/**
	 * Values are compared ignoring case, and only the application-command value changes the path
	 * taken.
	 */
	@InputVar(possibleValues = { SHELL_COMMAND, ASTERISK_APPLICATION_COMMAND, ASTERISK_CLI_COMMAND })
	public String executeAs = SHELL_COMMAND;

	@InputVar
	public String command = "";

	@InputVar
	public boolean executeAsRoot = false;

	/**
	 * Limits how much output is captured; on releases before 6.4.3 a value of zero or less skips
	 * capturing, so output and errorOutput keep their previous values.
	 */
	@InputVar
	public int bufferSize = DEFAULT_BUFFER_SIZE;

	@OutputVar
	public String output = "";

	@OutputVar
	public String errorOutput = "";

	/**
	 * Holds the process exit code on shell paths; the application path sets -10 when no call
	 * channel is found and -11 when the command cannot be parsed.
	 */
	@OutputVar
	public int resultCode = 0;

	/**
	 * Set at the start of execute so the private helpers can reach the log and the component
	 * provider.
	 */
	private IRuntimeEnvironment context = null;

	public void execute(IRuntimeEnvironment context) throws Exception {
		this.context = context;
		long startTime = System.currentTimeMillis();

		if (executeAs.equalsIgnoreCase(ASTERISK_APPLICATION_COMMAND)) {
			executeAsteriskApplicationCommand();
		} else if (isHardenedStarface()) {
			executeShellCommand();
		} else {
			context.getLog().debug("Executing " + executeAs + ": " + command);
			executeUnsecureShellCommand();
			context.getLog().debug("Execution took " + (System.currentTimeMillis() - startTime) + " ms");
		}
	}

	/**
	 * Splits the release version at dots and compares it numerically with 6.4.3, reading a part
	 * only when the earlier parts tie: "7.0.0" gives true at the first part, "6.3.9" gives false
	 * at the second, and "6.4.2" gives false at the third. Each part that is read must be an
	 * integer, or parseInt throws.
	 */
	private boolean isHardenedStarface() {
		String[] versionStrings = StarfaceReleaseInfo.getVersion().split(Pattern.quote("."));
		List<Integer> versionParts = new ArrayList<Integer>(4);
		for (String versionString : versionStrings) {
			versionParts.add(Integer.parseInt(versionString));
		}

		// hardened from 6.4.3 on
		if (versionParts.get(0) != 6)
			return versionParts.get(0) > 6;
		if (versionParts.get(1) != 4)
			return versionParts.get(1) > 4;
		return versionParts.get(2) >= 3;
	}

	/**
	 * For root, the command becomes the body of a bash script file with a random UUID name, so
	 * concurrent runs never share a file; the script is marked executable, run through
	 * ExecuteAsRoot, and deleted once that call returns.
	 */
	private void executeShellCommand() throws Exception {
		if (executeAsRoot) {
			String scriptFile = "/var/starface/module/modules/repo/" + UUID.randomUUID().toString() + ".sh";
			PrintWriter writer = new PrintWriter(scriptFile, "UTF-8");
			writer.println("#!/bin/bash");
			writer.println(command);
			writer.flush();
			writer.close();
			File script = new File(scriptFile);
			script.setExecutable(true);

			ExecuteAsRoot exe = new ExecuteAsRoot();
			exe.commandFile = scriptFile;
			exe.bufferSize = bufferSize;
			exe.execute(context);
			output = exe.output;
			errorOutput = exe.errorOutput;
			resultCode = exe.resultCode;

			Files.delete(Paths.get(scriptFile));
		} else {
			// Without root the command string is handed straight to Execute4 together with the
			// buffer size.
			Execute4 exe = new Execute4();
			exe.command = command;
			exe.bufferSize = bufferSize;
			exe.execute(context);
			output = exe.output;
			errorOutput = exe.errorOutput;
			resultCode = exe.resultCode;
		}
	}

	/**
	 * Feeds the command to "bash -s" on standard input; closing that stream ends bash's input, so
	 * the shell runs what it has read and then exits.
	 */
	private void executeUnsecureShellCommand() throws Exception {
		Process proc;
		if (this.executeAsRoot) {
			proc = Runtime.getRuntime().exec("sudo -u root  bash -s");
			proc.getOutputStream().write(this.command.getBytes());
			proc.getOutputStream().close();
		} else {
			// waitFor makes sure the account exists before sudo switches to it; useradd's exit
			// code is ignored, so an account that already exists does not stop the run.
			Runtime.getRuntime().exec("useradd " + EXECUTE_USER).waitFor();
			proc = Runtime.getRuntime().exec("sudo -u " + EXECUTE_USER + " bash -s");
			proc.getOutputStream().write(this.command.getBytes());
			proc.getOutputStream().close();
		}
		// Standard error and standard output are drained at the same time by two tasks on the
		// platform executor, and each task counts the latch down once. The exit code is read
		// first, and then the latch is awaited for at most 10 seconds; on timeout, whatever the
		// buffers hold at that moment becomes the output.
		if (bufferSize > 0) {
			ExecutorComponent comp = (ExecutorComponent) context.provider().fetch(ExecutorComponent.class);
			ScheduledExecutorService executor = comp.getExecutorService();
			CountDownLatch countdown = new CountDownLatch(2);

			CircularByteArrayOutputStream errOut = new CircularByteArrayOutputStream(bufferSize);
			copyStream(executor, proc.getErrorStream(), errOut, countdown);

			CircularByteArrayOutputStream stdOut = new CircularByteArrayOutputStream(bufferSize);
			copyStream(executor, proc.getInputStream(), stdOut, countdown);

			this.resultCode = proc.waitFor();
			countdown.await(10, TimeUnit.SECONDS);

			this.output = new String(stdOut.toByteArray());
			this.errorOutput = new String(errOut.toByteArray());
		} else {
			this.resultCode = proc.waitFor();
		}
	}

	/**
	 * Runs the copy in the background; the countdown sits in finally, so a failed copy still
	 * releases the latch in executeUnsecureShellCommand.
	 */
	private void copyStream(ScheduledExecutorService executor, final InputStream in, final OutputStream out,
			final CountDownLatch countdown) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					IOUtils.copy(in, out);
				} catch (IOException e) {
					// nothing to do here
				} finally {
					countdown.countDown();
				}
			}
		});
	}

	/**
	 * Works only in a call context: a non-AGI context (the cast fails), a missing caller, or a
	 * missing leg id all end with channelId null and result code -10.
	 */
	private void executeAsteriskApplicationCommand() throws Exception {
		UUID channelId = null;

		try {
			channelId = ((IAGIRuntimeEnvironment) context).getModelCall().getCaller().getCallLegId();
		} catch (Exception e) {
			// Caller not set
		}

		if (channelId == null) {
			context.getLog().error("Execute: No active channel exists. Execute as " + executeAs
					+ " cannot operate without an active channel.");
			resultCode = -10;
			return;
		}
		// Splits "App(params)" at the first '(' and the last ')': "Playback(a|b)" gives the app
		// "Playback" with "a|b", "Foo(a(b))" gives "Foo" with "a(b)", and "Answer" gives "Answer"
		// with null parameters. "Foo(bar" and "(x)" fail to parse.
		String asteriskCommand = StringUtils.substringBefore(command, "(");
		String asteriskParameters = null;

		boolean isSuccessfullyParsed = false;
		if (StringUtils.isNotBlank(asteriskCommand)) {
			if (!asteriskCommand.equals(command)) {
				if (command.startsWith(asteriskCommand + "(") && command.endsWith(")")) {
					asteriskParameters = StringUtils.substringBeforeLast(StringUtils.substringAfter(command, "("), ")");
					isSuccessfullyParsed = true;
				}
			} else {
				isSuccessfullyParsed = true;
			}
		}

		if (!isSuccessfullyParsed) {
			context.getLog().error("Cannot parse this Asterisk Application Command: " + command
					+ ". Please check the syntax to ensure that it is correct; AppCommand(param1|param2()|...)");
			resultCode = -11;
			return;
		}

		// Any background playback on the channel is stopped before the application runs on it.
		StopBackgroundPlayback stopFunction = new StopBackgroundPlayback();
		stopFunction.execute((IAGIRuntimeEnvironment) context);

		ModuleBusinessObject businessObject = (ModuleBusinessObject) context.provider()
				.fetch(ModuleBusinessObject.class);

		// All parameters travel as one string in a one-element array, and that element is null
		// when the command has no parentheses.
		businessObject.executeAsteriskApplicationCommand(channelId, asteriskCommand,
				new String[] { asteriskParameters });
	}
}
