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

import org.apache.commons.logging.Log;

/**
 * <b>Default behaviour</b>
 * <ul>
 * <li>If user is found in cache, use it to create ticket</li>
 * <li>Otherwise create user and use it to create ticket</li>
 * </ul>
 * 
 * <b>Empty user behaviour</b>
 * <ul>
 * <li>If user is found in cache, use it to create ticket</li>
 * <li>Otherwise create user and use it to create ticket</li>
 * </ul>
 */
public class EmptyUsersZendeskEventStrategy extends ZendeskEventStrategy
{
	public EmptyUsersZendeskEventStrategy(final File path2instance, final Zendesk zendeskApi, final Map<Integer, Group> sfgroup2Zendeskgroup,
			final Map<Integer, User> userMap, final User defaultCustomer, final boolean recordCalls, final boolean moveCallRecords,
			final MailComponent mailComponent, final boolean sendViaEmail, final List<String> recipients, final Log log)
	{
		super(path2instance, zendeskApi, sfgroup2Zendeskgroup, userMap, defaultCustomer, recordCalls, moveCallRecords, mailComponent,
				sendViaEmail, recipients, log);
	}

	@Override
	protected void onGroupRingingEvent(final Phonenumber callerNumber)
	{
		// Anonymous callers are not looked up; connect gives them the default customer.
		if (callerNumber.isAnonymous())
		{
			return;
		}
		
		this.threadpool.execute(new Runnable() {
			public void run() {	refreshCache(callerNumber);	}
		});
	}

	@Override
	protected void onGroupConnectEvent(final Phonenumber callerNumber, final GroupCall groupCall, final long accountId)
	{
		threadpool.execute(new Runnable() {
			public void run()
			{
				User customer;
				// Anonymous callers share the default customer, so no user is created without a
				// number.
				if (callerNumber.isAnonymous())
				{
					customer = defaultCustomer;
				}
				else
				{
					try
					{
						// If the lookup or user creation fails, no ticket is created for this
						// call.
						customer = getConnectedOrCreatedCustomer(callerNumber);
					}
					catch (final Exception e)
					{
						log.error("Unable to create user", e);
						return;
					}
				}
				final Ticket createdTicket = createTicket(customer, callerNumber, groupCall.getDialedNumber());
				log.info(createdTicket + " created for " + customer);

				final User agent = sfuser2Zendeskagent.get((int) accountId);
				showTicket(createdTicket, agent);
				saveTicketForAttachingToCallRecordIfNeeded(groupCall, createdTicket);
			}
		});
	}

	/**
	 * This strategy keeps no per-call state of its own, so hangup does nothing.
	 */
	@Override
	protected void onGroupHangupEvent(final Phonenumber callerNumber, final GroupCall groupCall)
	{
	}

	/**
	 * Look up the given caller number within the customer cache and get the
	 * matching user. If the user could not be found or is not unique, a new user is
	 * created and used as new customer.
	 * 
	 * @param callernumber
	 * @return
	 * @throws Exception
	 */
	protected User getConnectedOrCreatedCustomer(final Phonenumber callernumber) throws Exception
	{
		// On a cache miss a new user is created. This includes numbers that matched several users,
		// which then get one more.
		final User customer = this.customerCache.getIfPresent(callernumber);
		if (customer != null)
		{
			return customer;
		}

		// The created user is not put into the cache, so the next call from this number looks it
		// up in Zendesk again.
		return this.zendesk.createEntity(new User(callernumber.toString(), callernumber.toString(), null));
	}
}
