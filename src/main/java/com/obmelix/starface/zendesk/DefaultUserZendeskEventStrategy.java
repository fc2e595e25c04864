package com.obmelix.starface.zendesk;

import com.obmelix.common.valueobjects.Phonenumber;
import com.obmelix.oci.models.calls.GroupCall;
import com.obmelix.zendesk.Zendesk;
import com.obmelix.zendesk.model.Group;
import com.obmelix.zendesk.model.Ticket;
import com.obmelix.zendesk.model.User;

import de.starface.core.component.utils.MailComponent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * <b>Default behaviour</b>
 * <ul>
 * <li>If user is found in cache, use it to create ticket</li>
 * <li>Otherwise use default user to create ticket</li>
 * </ul>
 * 
 * <b>Change caller phonenumber to zendesk user</b>
 * <ul>
 * <li>If user is found in cache, use it to create ticket. There is no need to
 * change the ticket requester</li>
 * <li>Otherwise use default user to create ticket. During call the agent will
 * set the requester of the ticket to the actual customer</li>
 * <li>After the call the connector will retrieve the requester from the ticket
 * created and add the phone number to the customer set by the agent</li>
 * </ul>
 */
public class DefaultUserZendeskEventStrategy extends ZendeskEventStrategy
{
	/**
	 * Minutes to wait after hangup before the ticket is read again; it is passed to schedule with
	 * TimeUnit.MINUTES.
	 */
	private final long postCallTime;
	/**
	 * Holds calls whose ticket was created for the default customer, keyed by call id. The entry
	 * is removed at hangup, so each call is checked at most once.
	 */
	private final Map<UUID, Ticket> customerChangeCallMap = new ConcurrentHashMap<>();
	/**
	 * Holds the ticket of each call from connect until hangup. Both maps are concurrent because
	 * connect fills them on the thread pool while hangup reads them on the event thread.
	 */
	private final Map<UUID, Ticket> furtherProcessingDataMap = new ConcurrentHashMap<>();

	public DefaultUserZendeskEventStrategy(final File path2instance, final Zendesk zendeskApi, final Map<Integer, Group> sfgroup2Zendeskgroup,
			final Map<Integer, User> userMap, final User defaultCustomer, final long postCallTime, final boolean recordCalls,
			final boolean moveCallRecords, final MailComponent mailComponent, final boolean sendViaEmail, final List<String> recipients,
			final Log log)
	{
		super(path2instance, zendeskApi, sfgroup2Zendeskgroup, userMap, defaultCustomer, recordCalls, moveCallRecords, mailComponent,
				sendViaEmail, recipients, log);
		this.postCallTime = postCallTime;
	}

	@Override
	protected void onGroupRingingEvent(final Phonenumber callerNumber)
	{
		// Anonymous callers cannot be looked up, so no lookup is started; connect gives them the
		// default customer.
		if (callerNumber.isAnonymous())
		{
			return;
		}
		
		// The lookup runs on the pool so the Zendesk request does not block the event thread. It
		// fills the cache before connect reads it.
		this.threadpool.execute(new Runnable() {
			public void run() {	refreshCache(callerNumber);	}
		});
	}

	@Override
	protected void onGroupConnectEvent(final Phonenumber callerNumber, final GroupCall groupCall, final long accountId)
	{
		this.threadpool.execute(new Runnable() {
			public void run()
			{
				// This only reads the cache. If the ringing lookup has not finished yet, the
				// default customer is used.
				final User connectedCustomer = getConnectedOrDefaultCustomer(callerNumber);
				final Ticket createdTicket = createTicket(connectedCustomer, callerNumber, groupCall.getDialedNumber());
				log.info(createdTicket + " created for " + connectedCustomer);
				// Hangup returns early when no ticket was saved here, so this must happen for
				// every call, marked or not.
				saveTicketForFurtherProcessing(groupCall, createdTicket);
				saveTicketForAttachingToCallRecordIfNeeded(groupCall, createdTicket);

				// The match is by email, so any user sharing the default customer's email counts
				// as the default. A customer without an email is never the default.
				if (defaultCustomer.getEmail().equals(connectedCustomer.getEmail()))
				{
					markTicketForCustomerChange(groupCall, createdTicket);
				}

				// If no agent is mapped for the account, the ticket is created but not shown.
				final User agent = sfuser2Zendeskagent.get((int) accountId);
				showTicket(createdTicket, agent);
			}
		});
	}

	@Override
	protected void onGroupHangupEvent(final Phonenumber callerNumber, final GroupCall groupCall)
	{
		Ticket ticket;
		try
		{
			// The entry is removed here, so a second hangup for the same call finds nothing.
			ticket = retrieveTicketForFurtherProcessing(groupCall);
		}
		catch (final IllegalArgumentException illAE)
		{
			log.error("Ticket not found for processing during HANGUP in call " + groupCall);
			return;
		}

		// This check also clears the mark, so the delayed re-read is scheduled at most once per
		// call.
		if (!isTicketMarkedForCustomerChange(groupCall))
		{
			return;
		}

		/*
		 * Wait postCallTime minutes after the call so that the agent can assign
		 * the customer to the ticket before it is read again
		 */
		threadpool.schedule(new Runnable() {
			public void run() {
				// A null id means the ticket could not be read or still names the default
				// customer; nothing is changed then.
				final Long updatedCustomerId = getUpdatedCustomerIdFromTicket(ticket);
				if (updatedCustomerId == null)
				{
					return;
				}

				addPhonenumberToCustomer(updatedCustomerId, callerNumber);
			}
		}
		, postCallTime, TimeUnit.MINUTES);
	}

	/**
	 * Look up the given caller number within the customer cache and get the
	 * matching user. If the user could not be found or is not unique, the default
	 * customer is used. It is shared by all zendesk customers.
	 * 
	 * @param callernumber
	 * @return
	 */
	protected User getConnectedOrDefaultCustomer(final Phonenumber callernumber)
	{
		// Anonymous numbers are never looked up, so they always get the default customer.
		if (callernumber.isAnonymous())
		{
			return this.defaultCustomer;
		}

		// getIfPresent never queries Zendesk. A miss yields the default customer: no match,
		// several matches, lookup not finished, or entry expired after 10 minutes.
		final User customer = this.customerCache.getIfPresent(callernumber);
		if (customer == null)
		{
			return this.defaultCustomer;
		}

		return customer;
	}

	/**
	 * Mark the ticket of the given call for further processing so that we know that
	 * we will to interact with the ticket plus update the customer again after the
	 * call
	 */
	private void markTicketForCustomerChange(final GroupCall groupCall, final Ticket createdTicket)
	{
		customerChangeCallMap.put(groupCall.getId(), createdTicket);
	}

	/**
	 * Customer change might be necessary, if we found no user for the caller.
	 * Then we added the default user to the ticket so that the agent can change the
	 * value (in zendesk) during the call
	 * 
	 * @param groupCall
	 */
	private boolean isTicketMarkedForCustomerChange(final GroupCall groupCall)
	{
		// Checking and clearing happen in one atomic step, so only the first caller sees the mark.
		return customerChangeCallMap.remove(groupCall.getId()) != null;
	}

	/**
	 * Retrieve information from given ticket.
	 * 
	 * @param ticket
	 * @return
	 */
	private Long getUpdatedCustomerIdFromTicket(final Ticket ticket)
	{
		Ticket updatedTicket;
		try
		{
			updatedTicket = this.zendesk.getEntity(ticket);
		}
		catch (final Exception e)
		{
			log.error("Unable to retrieve " + ticket, e);
			return null;
		}

		final Long requesterIdSetByAgentDuringCall = updatedTicket.getRequesterId();
		// If the requester is still the default customer, the agent did not reassign it. Returning
		// null keeps the number from being added to the shared default user.
		if (requesterIdSetByAgentDuringCall.equals(this.defaultCustomer.getId()))
		{
			log.warn("Agent did not update ticket to contain customer reference");
			return null;
		}
		return requesterIdSetByAgentDuringCall;
	}

	/**
	 * Retrieve user by id, add phone number to user and update user in
	 * zendesk.
	 * 
	 * @param updatedCustomerId
	 * @param number
	 */
	private void addPhonenumberToCustomer(final Long updatedCustomerId, final Phonenumber number)
	{
		User requesterSetByAgent;
		try
		{
			requesterSetByAgent = this.zendesk.getEntityById(User.class, updatedCustomerId);
		}
		catch (final Exception e)
		{
			log.error("Unable to retrieve user details by user id", e);
			return;
		}

		// If the number is already present, no update is sent, so repeat callers cause no write.
		if (requesterSetByAgent.hasPhonenumber(number))
		{
			return;
		}

		User changedCustomer;
		try
		{
			changedCustomer = requesterSetByAgent.cloneUserAndAddPhonenumber(number);
		}
		catch (final RuntimeException re)
		{
			// If this step fails, it is logged and the user is left unchanged in Zendesk.
			log.error("Customer cannot be changed", re);
			return;
		}

		log.info("Adding recognized phone number to customer");
		try
		{
			final User updatedUser = this.zendesk.updateEntity(changedCustomer);
			log.info("Added phonenumber " + number + " to " + updatedUser);
		}
		catch (final Exception e)
		{
			log.error("Unable to update user data", e);
		}
	}

	/**
	 * Save the ticket of the given group call for further processing.
	 * 
	 * @param groupCall
	 * @param createdTicket
	 */
	private void saveTicketForFurtherProcessing(final GroupCall groupCall, final Ticket createdTicket)
	{
		// Keyed by call id; a second connect for the same call replaces the earlier ticket.
		furtherProcessingDataMap.put(groupCall.getId(), createdTicket);
	}

	/**
	 * Retrieve the ticket of the given group call for further processing.
	 * 
	 * @param groupCall
	 * @return
	 */
	private Ticket retrieveTicketForFurtherProcessing(final GroupCall groupCall)
	{
		// The entry is removed rather than read, so ended calls do not stay in the map.
		return furtherProcessingDataMap.remove(groupCall.getId());
	}
}
