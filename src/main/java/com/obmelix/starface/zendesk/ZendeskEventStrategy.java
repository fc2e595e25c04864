package com.obmelix.starface.zendesk;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.obmelix.common.valueobjects.Phonenumber;
import com.obmelix.oci.OciEventHandler;
import com.obmelix.oci.events.call.CallEvent;
import com.obmelix.oci.events.group.GroupCallEvent;
import com.obmelix.oci.events.group.GroupConnectEvent;
import com.obmelix.oci.events.group.GroupHangupEvent;
import com.obmelix.oci.events.group.GroupRingingEvent;
import com.obmelix.oci.events.queue.QueueCallEvent;
import com.obmelix.oci.events.queue.QueueConnectEvent;
import com.obmelix.oci.events.queue.QueueHangupEvent;
import com.obmelix.oci.events.queue.QueueRingingEvent;
import com.obmelix.oci.models.calls.GroupCall;
import com.obmelix.oci.models.calls.QueueCall;
import com.obmelix.starface.zendesk.io.DirectoryWatchHandler;
import com.obmelix.zendesk.Zendesk;
import com.obmelix.zendesk.exceptions.EntityNotFoundException;
import com.obmelix.zendesk.exceptions.NoUniqueEntityException;
import com.obmelix.zendesk.model.Group;
import com.obmelix.zendesk.model.Ticket;
import com.obmelix.zendesk.model.User;

import de.starface.core.component.utils.MailComponent;
import de.starface.core.component.utils.mailbranding.TemplateType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

/**
 * Base class. It turns group and queue events for Zendesk-mapped groups into ringing, connect and
 * hangup hooks. It also attaches new recording files to the matching tickets.
 */
public abstract class ZendeskEventStrategy implements OciEventHandler, DirectoryWatchHandler
{
	/**
	 * The time uses hyphens instead of colons so the result is valid inside file names.
	 */
	public static final String CALL_RECORD_DATE_FORMAT = "dd.MM.yy HH-mm-ss";

	protected final Zendesk zendesk;
	private final Map<Integer, Group> sfgroup2Zendeskgroup;
	protected final Map<Integer, User> sfuser2Zendeskagent;
	protected final Cache<Phonenumber, User> customerCache;
	protected final User defaultCustomer;
	/**
	 * Five threads are shared by ringing lookups, ticket creation and delayed hangup work in
	 * subclasses.
	 */
	protected final ScheduledExecutorService threadpool = Executors.newScheduledThreadPool(5);

	private final File path2instance;
	/**
	 * Keyed by the GroupCall object, so lookup relies on its equals and hashCode. An entry is
	 * removed when a matching file arrives, or a day after it was stored if none does.
	 */
	private final Map<GroupCall, Ticket> ticketsToAttachRecordTo = CacheBuilder.newBuilder()
			.expireAfterWrite(1, TimeUnit.DAYS).<GroupCall, Ticket>build().asMap();
	protected final Log log;
	protected final boolean recordCalls;
	protected final boolean moveCallRecords;
	
	private static final String FROM_NAME = "STARFACE Zendesk-Connector";
	private static final String SUBJECT = "Zendesk: Neuer Anruf von %s an %s";
	private static final String MESSAGE = "Hallo,\n\nin der beiliegenden Datei finden Sie einen neuen aufgenommenen Telefonanruf von %s an %s.\n\nZeitpunkt der Aufzeichnung: %s";
	private final MailComponent mailComponent;
	protected final boolean sendViaEmail;
	protected final List<String> recipients;

	public ZendeskEventStrategy(final File path2instance, final Zendesk zendeskApi, final Map<Integer, Group> sfgroup2Zendeskgroup,
			final Map<Integer, User> userMap, final User defaultCustomer, final boolean recordCalls, final boolean moveCallRecords, 
			final MailComponent mailComponent, final boolean sendViaEmail, final List<String> recipients, final Log log)
	{
		this.path2instance = path2instance;
		this.zendesk = zendeskApi;
		this.sfgroup2Zendeskgroup = sfgroup2Zendeskgroup;
		this.sfuser2Zendeskagent = userMap;
		// Holds up to 1000 numbers, each for 10 minutes after loading. Failed lookups are not
		// stored, so the next ring retries them.
		this.customerCache = CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(10, TimeUnit.MINUTES).build();
		this.defaultCustomer = defaultCustomer;
		this.recordCalls = recordCalls;
		this.moveCallRecords = moveCallRecords;
		this.mailComponent = mailComponent;
		this.sendViaEmail = sendViaEmail;
		this.recipients = recipients;
		this.log = log;
	}

	protected abstract void onGroupRingingEvent(final Phonenumber callerNumber);

	protected abstract void onGroupConnectEvent(final Phonenumber callerNumber, final GroupCall groupCall, final long accountId);

	protected abstract void onGroupHangupEvent(final Phonenumber callerNumber, final GroupCall groupCall);

	@Override
	public void onCallEvent(final CallEvent event)
	{
	}

	@Override
	public void onGroupCallEvent(final GroupCallEvent event)
	{
		// Queue calls are skipped here and handled only by onQueueCallEvent, so they are not
		// processed twice.
		if (event.getCall() instanceof QueueCall)
		{
			return;
		}

		final GroupCall groupCall = event.getCall();
		// The group id is narrowed to int to match the map keys.
		if (!isCallToZendeskGroup((int) groupCall.getGroup().getId()))
		{
			return;
		}

		// An unparsable remote number becomes "0" instead of throwing, so the event is still
		// handled.
		final Phonenumber phonenumber = createValidPhonenumber(groupCall.getRemote().getNumber());
		// These are separate ifs, not else-if: an event matching several types triggers each hook.
		if (event instanceof GroupRingingEvent)
		{
			onGroupRingingEvent(phonenumber);
		}
		if (event instanceof GroupConnectEvent)
		{
			onGroupConnectEvent(phonenumber, groupCall, event.getAccount().getId());
		}
		if (event instanceof GroupHangupEvent)
		{
			onGroupHangupEvent(phonenumber, groupCall);
		}
	}

	@Override
	public void onQueueCallEvent(final QueueCallEvent event)
	{
		final GroupCall groupCall = event.getCall();
		if (!isCallToZendeskGroup((int) groupCall.getGroup().getId()))
		{
			return;
		}

		final Phonenumber phonenumber = createValidPhonenumber(groupCall.getRemote().getNumber());
		if (event instanceof QueueRingingEvent)
		{
			onGroupRingingEvent(phonenumber);
		}
		if (event instanceof QueueConnectEvent)
		{
			onGroupConnectEvent(phonenumber, groupCall, event.getAccount().getId());
		}
		if (event instanceof QueueHangupEvent)
		{
			onGroupHangupEvent(phonenumber, groupCall);
		}
	}

	/**
	 * Handle a file created event.
	 */
	@Override
	public void onFileCreated(final String fileName)
	{
		if(!this.recordCalls)
		{
			return;
		}

		GroupCall groupCall = null;
		try
		{
			// Find call record that references the just created file...
			for (final Map.Entry<GroupCall, Ticket> entry : ticketsToAttachRecordTo.entrySet())
			{
				// A file matches when its name as given contains the call id as a substring.
				if (fileName.contains(entry.getKey().getId().toString()))
				{
					final Ticket ticket = entry.getValue();
					groupCall = entry.getKey();
					final File callRecord = new File(fileName);
					// One timestamp is used for both the file name and the mail text, so they show
					// the same time.
					final String now = new SimpleDateFormat(CALL_RECORD_DATE_FORMAT).format(new Date());
					final File renamedCallRecord = renameCallRecord(groupCall, callRecord, now);
					// The upload comes before mailing and moving or deleting. If it fails, those
					// steps are skipped and the renamed file stays where it is.
					attachCallRecordToTicket(ticket, renamedCallRecord);
					if(this.sendViaEmail)
					{
						sendCallRecordViaEmail(groupCall, renamedCallRecord, now);
					}
					if (moveCallRecords)
					{
						moveCallRecord(groupCall, renamedCallRecord);
					}
					else
					{
						// When records are not moved, the local file is deleted after upload and
						// the optional mail.
						deleteCallRecord(renamedCallRecord);
					}
				}
			}
		}
		catch (final Exception e)
		{
			log.error("File operation error!", e);
		}
		finally
		{
			// The entry is removed even when a step failed, so a recording is processed at most
			// once per call.
			if (groupCall != null)
			{
				this.ticketsToAttachRecordTo.remove(groupCall);
			}
		}
	}

	/**
	 * Indicates whether the call is a call to a zendesk group or not.
	 * 
	 * @param accountId
	 * @return
	 */
	public boolean isCallToZendeskGroup(final int accountId)
	{
		// Only groups present in the map are handled; events for all others are ignored.
		final Group zendeskGroup = this.sfgroup2Zendeskgroup.get(accountId);
		if (zendeskGroup == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Delete the call record.
	 * 
	 * @param callRecord
	 */
	private void deleteCallRecord(final File callRecord)
	{
		final boolean isDeleted = callRecord.delete();
		log.info("Call record " + callRecord.getName() + " was " + (isDeleted ? "" : "not ") + "successfully deleted");
	}

	/**
	 * Move the call record file to the RecordedCalls directory below
	 * path2instance.
	 * 
	 * @param groupCall
	 * @param callRecord
	 * @throws IOException
	 */
	private void moveCallRecord(final GroupCall groupCall, final File callRecord) throws IOException
	{
		final File newCallRecordLocation = new File(this.path2instance, "RecordedCalls/" + callRecord.getName());
		// FileUtils.moveFile throws if a file of that name already exists in RecordedCalls.
		FileUtils.moveFile(callRecord, newCallRecordLocation);
		log.info("Call record moved to " + newCallRecordLocation.getAbsolutePath());
	}

	/**
	 * Send the call record via email to the configured recipients.
	 * 
	 * @param groupCall
	 * @param callRecord
	 * @param now
	 */
	private void sendCallRecordViaEmail(final GroupCall groupCall, final File callRecord, final String now)
	{
		log.info("Mailing call record '" + callRecord.getName()+" to "+this.recipients.toString());
		final String subject = String.format(SUBJECT, groupCall.getRemote().getNumber(), groupCall.getDialedNumber());
		final String message = String.format(MESSAGE, groupCall.getRemote().getNumber(), groupCall.getDialedNumber(), now);
		// Copying into a set sends one mail per address even if the list repeats one.
		final Set<String> recipientsSet = new HashSet<>(this.recipients);
		final Multimap<String, File> attachments = ArrayListMultimap.create();
		attachments.put(callRecord.getName(), callRecord);
		mailComponent.sendSync(recipientsSet, null, FROM_NAME, subject, message, Locale.GERMAN, TemplateType.ADMIN, attachments, false);
	}

	/**
	 * Rename the call record using the scheme
	 * [date]  [remote-phone-number]-[dialed-phone-number].wav, where all
	 * whitespace is replaced by underscores.
	 * 
	 * @param groupCall
	 * @param callRecord
	 * @param now
	 * @return
	 */
	protected File renameCallRecord(final GroupCall groupCall, final File callRecord, final String now)
	{
		// The space inside the timestamp and the two separating spaces all become underscores, so
		// the name has no whitespace.
		final String callRecordName = (now + "  " + groupCall.getRemote().getNumber() + "-" + groupCall.getDialedNumber() + ".wav")
				.replaceAll("\\s", "_");
		final File renamedCallRecord = new File(callRecord.getParentFile(), callRecordName);
		log.info("Rename call record '" + callRecord.getName() + "' to " + renamedCallRecord.getName());
		callRecord.renameTo(renamedCallRecord);
		return renamedCallRecord;
	}

	/**
	 * Attach the call record to the assigned ticket.
	 * 
	 * @param ticket
	 * @param callRecord
	 * @throws Exception
	 */
	private void attachCallRecordToTicket(final Ticket ticket, final File callRecord) throws Exception
	{
		log.info("Uploading call record '" + callRecord.getName()+"' to "+ticket);
		this.zendesk.addAttachmentToTicket(callRecord, ticket);
	}

	/**
	 * Create a valid phone number from the given string. If the string is not a
	 * valid phone number, 0 is set as value.
	 * 
	 * @param input
	 * @return
	 */
	private Phonenumber createValidPhonenumber(final String input)
	{
		try
		{
			return new Phonenumber(input);
		}
		catch (final Phonenumber.IllegalPhonenumberException illPhEx)
		{
			return new Phonenumber("0");
		}
	}

	/**
	 * Call this method to ensure the result is available in the customercache.
	 * 
	 * @param callernumber
	 */
	protected void refreshCache(final Phonenumber callernumber)
	{
		try
		{
			log.info("Resolving customer with number " + callernumber);
			// Zendesk is queried only on a miss. Concurrent requests for the same number wait for
			// a single load.
			this.customerCache.get(callernumber, new Callable<User>() {
				public User call() throws Exception
				{
					log.info("Retrieving customer with number " + callernumber + " from zendesk");
					return zendesk.findUniqueUserByPhonenumber(callernumber);
				}
			});
		}
		catch (final ExecutionException execEx)
		{
			// Not found and not unique are expected outcomes. In every case nothing is cached, and
			// connect treats the number as unknown.
			if (execEx.getCause() instanceof EntityNotFoundException)
			{
				log.warn("No user found for phone number " + callernumber);
			}
			else if (execEx.getCause() instanceof NoUniqueEntityException)
			{
				log.warn("No unique user found for phone number " + callernumber);
			}
			else
			{
				log.error("User not retrievable by phone number " + callernumber, execEx.getCause());
			}
		}
		catch (final Exception e)
		{
			log.error("User not retrievable by phone number " + callernumber, e);
		}
	}

	protected Ticket createTicket(final User connectedCustomer, final Phonenumber callerNumber, final String calleeNumber)
	{
		log.info("Creating ticket for " + connectedCustomer);
		final Ticket newTicket = new Ticket(connectedCustomer, callerNumber, calleeNumber);
		try
		{
			return this.zendesk.createEntity(newTicket);
		}
		catch (final Exception e)
		{
			log.error("Unable to create ticket", e);
			// Returns null on failure, and callers receive that null as the ticket.
			return null;
		}
	}

	protected void showTicket(final Ticket ticket, final User agent)
	{
		// If no agent is mapped for the account, the ticket exists in Zendesk but is not opened.
		if (agent == null)
		{
			log.warn("Not showing " + ticket + " because no agent set");
			return;
		}
		log.info("Showing " + ticket + " to " + agent);

		try
		{
			this.zendesk.openEntityForAgent(ticket, agent);
		}
		catch (final Exception e)
		{
			log.error("Unable to open " + ticket + " for " + agent, e);
		}
	}

	protected void saveTicketForAttachingToCallRecordIfNeeded(final GroupCall groupCall, final Ticket createdTicket)
	{
		// When recording is off nothing is stored, so the attachment map stays empty.
		if(!this.recordCalls)
		{
			return;
		}

		/*
		 * Store different data for different calls
		 */
		this.ticketsToAttachRecordTo.put(groupCall, createdTicket);
	}
}
