package com.obmelix.oci.pbx.starface;

import com.obmelix.oci.OciEventHandler;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A module component that receives the PBX's call events. After initComponent it checks every
 * STARTUP_CHECK_PERIOD milliseconds whether startupCondition holds, and then starts once.
 */
public abstract class OciComponent implements OciEventHandler
{
	private static final long STARTUP_CHECK_PERIOD = 500;

	protected OciLogger log;
	private ScheduledExecutorService starter;
	private boolean started;

	public void initComponent(final IRuntimeEnvironment context)
	{
		this.log = new OciLogger(context.getLog());
		this.starter = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, getClass().getSimpleName() + " startup");
			thread.setDaemon(true);
			return thread;
		});
		this.starter.scheduleWithFixedDelay(this::startWhenReady, 0, STARTUP_CHECK_PERIOD, TimeUnit.MILLISECONDS);
	}

	private synchronized void startWhenReady()
	{
		if (this.started || !startupCondition())
		{
			return;
		}
		// Stops the checks first, so that a failed start is not tried again.
		this.starter.shutdown();
		try
		{
			startComponent();
			this.started = true;
		}
		catch (final Throwable t)
		{
			log.error("Unable to start " + getClass().getSimpleName(), t);
		}
	}

	/**
	 * Called by the PBX when the module stops.
	 */
	public synchronized void stopComponent()
	{
		this.starter.shutdownNow();
		if (!this.started)
		{
			return;
		}
		this.started = false;
		try
		{
			shutdownComponent();
		}
		catch (final Throwable t)
		{
			log.error("Unable to stop " + getClass().getSimpleName(), t);
		}
	}

	public synchronized boolean isStarted()
	{
		return this.started;
	}

	protected boolean startupCondition()
	{
		return true;
	}

	protected void startComponent() throws Throwable
	{
		log.info(getClass().getSimpleName() + " started");
	}

	protected void shutdownComponent() throws Throwable
	{
		log.info(getClass().getSimpleName() + " stopped");
	}
}
