/*
 * Declares the Zendesk operations used by the rest of the code: finding users by phone number or
 * email that must match exactly one user, listing groups, reading, creating and updating entities,
 * showing an entity to an agent, and attaching a file to a ticket.
 */
package com.obmelix.zendesk;

import com.obmelix.common.valueobjects.Phonenumber;
import com.obmelix.zendesk.model.Group;
import com.obmelix.zendesk.model.Ticket;
import com.obmelix.zendesk.model.User;
import com.obmelix.zendesk.model.ZendeskEntity;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Connection to Zendesk; {@link ZendeskApi} implements it over the HTTP API.
 */
public abstract class Zendesk {

	/**
	 * Static, so all instances share it; each ZendeskApi construction adds the user fields it
	 * loads, and the shown code never clears the set.
	 */
	public static final Collection<User.UserField> USER_FIELDS = new HashSet<>();

	public abstract User findUniqueUserByPhonenumber(Phonenumber phonenumber) throws Exception;

	public abstract User findUniqueUserByEmail(String email) throws Exception;

	public abstract List<Group> getGroups() throws Exception;

	/**
	 * Looks the entity up by its type and id, whereas getEntity takes an entity whose id is
	 * already set.
	 */
	public abstract <T extends ZendeskEntity> T getEntityById(Class<? extends T> type, Long id) throws Exception;

	public abstract <T extends ZendeskEntity> T getEntity(T entity) throws Exception;

	public abstract <T extends ZendeskEntity> T createEntity(T entity) throws Exception;

	public abstract <T extends ZendeskEntity> T updateEntity(T entity) throws Exception;

	public abstract <T extends ZendeskEntity> void openEntityForAgent(T entity, User agent) throws Exception;

	public abstract void addAttachmentToTicket(File attachment, Ticket ticket) throws Exception;

}
