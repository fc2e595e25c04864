package com.obmelix.starface.zendesk;

import com.obmelix.oci.OciEventHandler;
import com.obmelix.oci.events.call.CallEvent;
import com.obmelix.oci.events.group.GroupCallEvent;
import com.obmelix.oci.events.queue.QueueCallEvent;
import com.obmelix.oci.pbx.starface.OciComponent;
import com.obmelix.starface.zendesk.io.DirectoryWatchHandler;
import com.obmelix.starface.zendesk.io.DirectoryWatchService;
import com.obmelix.starface.zendesk.io.IoDirectoryWatchService;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.io.File;

/**
 * Forwards PBX call events to the handler and watches the instance's "monitor" directory for new
 * files.
 */
public class ZendeskDispatcher extends OciComponent
{
	private File path2monitor;
	private OciEventHandler eventHandler;
	private DirectoryWatchService watchService;

	@Override
	public void initComponent(final IRuntimeEnvironment context)
	{
		super.initComponent(context);
		// The directory is only resolved here; it is registered with the watcher when the
		// component starts.
		this.path2monitor = new File(context.getInstanceDataDir(), "monitor");
	}

	public void setOciEventHandler(final OciEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	@Override
	public void onCallEvent(final CallEvent event)
	{
		this.eventHandler.onCallEvent(event);
	}

	@Override
	public void onGroupCallEvent(final GroupCallEvent event)
	{
		this.eventHandler.onGroupCallEvent(event);
	}

	@Override
	public void onQueueCallEvent(final QueueCallEvent event)
	{
		this.eventHandler.onQueueCallEvent(event);
	}

	@Override
	protected boolean startupCondition()
	{
		// Startup waits until a handler is set, because every event is forwarded to it.
		return this.eventHandler!=null && super.startupCondition();
	}

	@Override
	protected void startComponent() throws Throwable
	{
		super.startComponent();
		this.watchService = new IoDirectoryWatchService(log);
		// The handler must also implement DirectoryWatchHandler, or this cast throws
		// ClassCastException.
		this.watchService.addDirectoryWatchHandler((DirectoryWatchHandler) this.eventHandler);
		this.watchService.registerDirectory(this.path2monitor.getAbsoluteFile().toString());
		this.watchService.startListening();
	}

	@Override
	protected void shutdownComponent() throws Throwable
	{
		super.shutdownComponent();
		this.watchService.stopListening();
		// The service is dropped so that a restart builds a new one.
		this.watchService = null;
	}
}
