/*
 * Implements each operation as one HTTP request, apart from attachments, which take two. Each
 * request gets its own DefaultHttpClient carrying the shared credentials, a URI built by
 * requestUri, and a response handler that turns the reply into model objects. Searches all go
 * through findEntities. Attaching a file first uploads it to get a token, then updates the ticket
 * with a comment that carries that token. Construction itself performs a request to load the user
 * fields.
 */
package com.obmelix.zendesk;

import com.obmelix.common.valueobjects.Phonenumber;
import com.obmelix.zendesk.exceptions.EntityNotFoundException;
import com.obmelix.zendesk.exceptions.NoUniqueEntityException;
import com.obmelix.zendesk.model.Comment;
import com.obmelix.zendesk.model.Group;
import com.obmelix.zendesk.model.Ticket;
import com.obmelix.zendesk.model.User;
import com.obmelix.zendesk.model.ZendeskEntity;
import com.obmelix.zendesk.responses.EntityListResponse;
import com.obmelix.zendesk.responses.EntityResponse;
import com.obmelix.zendesk.responses.UploadResponse;
import com.obmelix.zendesk.responses.UserFieldsResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implementation of {@link Zendesk}
 */
public class ZendeskApi extends Zendesk {

	private static final String SCHEME = "https";
	private static final String APIPATH = "/api/v2";

	/**
	 * Host, with optional port, placed between the scheme and the API path in every request URI.
	 */
	private final String remoteAddress;

	/**
	 * Credentials offered for any authentication scope, reused by the client that each method
	 * creates.
	 */
	private final CredentialsProvider credsProvider;

	/**
	 * Makes a network call before returning, so an unreachable host or rejected credentials make
	 * the constructor throw.
	 */
	public ZendeskApi(String remoteAddress, String user, String password) throws Exception {
		this.remoteAddress = remoteAddress;
		this.credsProvider = new BasicCredentialsProvider();
		this.credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));

		final DefaultHttpClient client = new DefaultHttpClient();
		client.setCredentialsProvider(credsProvider);

		final HttpGet get = new HttpGet(requestUri("/user_fields.json"));
		USER_FIELDS.addAll(client.execute(get, new UserFieldsResponse()));
	}

	@Override
	public User findUniqueUserByPhonenumber(Phonenumber phonenumber) throws Exception {

		final List<User> users = new ArrayList<>();
		final Set<Long> userIds = new HashSet<>();
		for (PhonenumberType type : PhonenumberType.values()) {
			final String searchTerm = type.getZendeskName() + ":" + phonenumber;
			final List<User> partialUsers = findEntities(User.class, searchTerm);

			// a user whose number stands in several of the searched fields counts once
			for (User partialUser : partialUsers) {
				if (userIds.add(partialUser.getId())) {
					users.add(partialUser);
				}
			}
			if (users.size() > 1) {
				throw new NoUniqueEntityException("Phone number '" + phonenumber + "' does not uniquely identify a user");
			}
		}

		if (users.isEmpty()) {
			throw new EntityNotFoundException("No user found by phonenumber '" + phonenumber);
		} else {
			return users.get(0);
		}
	}

	@Override
	public User findUniqueUserByEmail(String email) throws Exception {
		// Exactly one hit is required: zero hits throw not-found, and two or more throw
		// not-unique.
		final List<User> users = findEntities(User.class, "email:" + email);

		if (users.size() == 1) {
			return users.get(0);
		} else if (users.isEmpty()) {
			throw new EntityNotFoundException("No user found by email '" + email + "'");
		} else {
			throw new NoUniqueEntityException("Email '" + email + "' does not uniquely identify a user");
		}
	}

	@Override
	public List<Group> getGroups() throws Exception {
		// An empty search term leaves only the type filter, so the query is "type:group ".
		return findEntities(Group.class, "");
	}

	/**
	 * The type filter is the simple class name in lower case, so User gives the query "type:user
	 * email:x". The result element type T is not checked against entityType.
	 */
	private <T> List<T> findEntities(Class<? extends ZendeskEntity> entityType, String searchTerm)
			throws Exception {
		final DefaultHttpClient client = new DefaultHttpClient();
		client.setCredentialsProvider(credsProvider);

		final String type = entityType.getSimpleName().toLowerCase();
		BasicNameValuePair query = new BasicNameValuePair("query", "type:" + type + " " + searchTerm);
		final HttpGet get = new HttpGet(requestUri("/search.json", query));
		return client.execute(get, new EntityListResponse<>(entityType));
	}

	@Override
	public <T extends ZendeskEntity> T getEntityById(Class<? extends T> type, Long id)
			throws Exception {

		if (id == null) {
			throw new NullPointerException("Cannot search entity without id");
		}

		final DefaultHttpClient client = new DefaultHttpClient();
		client.setCredentialsProvider(credsProvider);

		// Instantiates the class only to ask for its plural path segment, which requires an
		// accessible no-argument constructor.
		String entityTypePluralized = type.newInstance().getEntityTypePluralized();
		final HttpGet get = new HttpGet(requestUri("/" + entityTypePluralized + "/" + id + ".json"));
		return client.execute(get, new EntityResponse<>(type));

	}

	@Override
	public <T extends ZendeskEntity> T getEntity(T t) throws Exception {
		if (t.getId() == null) {
			throw new NullPointerException("Cannot search entity without id");
		}

		final DefaultHttpClient client = new DefaultHttpClient();
		client.setCredentialsProvider(credsProvider);

		final HttpGet get = new HttpGet(requestUri("/" + t.getEntityTypePluralized() + "/" + t.getId() + ".json"));
		// The entity's runtime class is used so the reply is parsed into the same subtype that was
		// passed in.
		final Class<? extends T> type = (Class<? extends T>) t.getClass();
		return client.execute(get, new EntityResponse<>(type));

	}

	@Override
	public <T extends ZendeskEntity> T createEntity(T t) throws Exception {

		final Class<? extends T> type = (Class<? extends T>) t.getClass();
		return createEntity(t, new EntityResponse<T>(type));

	}

	/**
	 * Posts the entity's JSON to the collection path /<plural>.json.
	 */
	private <T> T createEntity(ZendeskEntity zendeskEntity, EntityResponse<T> responseHandler) throws Exception {

		final DefaultHttpClient client = new DefaultHttpClient();
		client.setCredentialsProvider(credsProvider);

		final HttpPost post = new HttpPost(requestUri("/" + zendeskEntity.getEntityTypePluralized() + ".json"));
		post.setEntity(new StringEntity(zendeskEntity.toJson(), ContentType.APPLICATION_JSON));

		return client.execute(post, responseHandler);
	}

	@Override
	public <T extends ZendeskEntity> T updateEntity(T t) throws Exception {

		final Class<? extends T> type = (Class<? extends T>) t.getClass();
		return updateEntity(t, new EntityResponse<T>(type));

	}

	/**
	 * Puts the entity's JSON to /<plural>/<id>.json; an id is required because it forms part of
	 * the path.
	 */
	private <T> T updateEntity(ZendeskEntity zendeskEntity, EntityResponse<T> responseHandler) throws Exception {
		if (zendeskEntity.getId() == null) {
			throw new NullPointerException("Entity without id cannot be updated");
		}
		final DefaultHttpClient client = new DefaultHttpClient();
		client.setCredentialsProvider(credsProvider);

		final HttpPut put = new HttpPut(requestUri("/" + zendeskEntity.getEntityTypePluralized()
				+ "/" + zendeskEntity.getId() + ".json"));
		put.setEntity(new StringEntity(zendeskEntity.toJson(), ContentType.APPLICATION_JSON));

		return client.execute(put, responseHandler);
	}

	@Override
	public void addAttachmentToTicket(File attachment, Ticket ticket) throws Exception {
		// The upload name is built from the ticket id with a .wav suffix, whatever the file's own
		// name is.
		String uploadToken = uploadFile(attachment, "Audio-Mitschnitt Ticket " + ticket.getId() + ".wav");
		attachToTicket(ticket, uploadToken);
	}

	/**
	 * Sends the raw file as the body, with the name as the filename query parameter;
	 * UploadResponse returns the token that attachToTicket refers to.
	 */
	private String uploadFile(File attachment, String attachmentName) throws Exception {

		final DefaultHttpClient client = new DefaultHttpClient();
		client.setCredentialsProvider(credsProvider);

		NameValuePair filenameQuery = new BasicNameValuePair("filename", attachmentName);
		HttpPost uploadPost = new HttpPost(requestUri("/uploads.json", filenameQuery));
		uploadPost.addHeader("Content-Type", "application/binary");
		uploadPost.setEntity(new FileEntity(attachment));

		return client.execute(uploadPost, new UploadResponse());
	}

	/**
	 * Sends a fresh Ticket holding only the id and the new comment with the upload token, not the
	 * caller's ticket object.
	 */
	private void attachToTicket(Ticket ticket, String uploadToken) throws Exception {
		Ticket ticketdata = new Ticket();
		ticketdata.setId(ticket.getId());
		ticketdata.setComment(new Comment("Audio-Mitschnitt des Telefonats", Collections.singletonList(uploadToken)));

		updateEntity(ticketdata);
	}

	@Override
	public <T extends ZendeskEntity> void openEntityForAgent(T t, User agent) throws Exception {
		showEntityToAgent(t, agent);
	}

	/**
	 * Posts an empty JSON body to
	 * /channels/voice/agents/<agentId>/<plural>/<entityId>/display.json; the reply body is
	 * discarded, but BasicResponseHandler throws on a status of 300 or more.
	 */
	private void showEntityToAgent(ZendeskEntity zendeskEntity, User agent) throws Exception {

		final DefaultHttpClient client = new DefaultHttpClient();
		client.setCredentialsProvider(credsProvider);

		final HttpPost post = new HttpPost(
				requestUri("/channels/voice/agents/" + agent.getId() + "/" + zendeskEntity.getEntityTypePluralized() + "/"
						+ zendeskEntity.getId() + "/display.json"));
		post.setEntity(new StringEntity("", ContentType.APPLICATION_JSON));

		client.execute(post, new BasicResponseHandler());
	}

	/**
	 * Every URI ends in "?" followed by "name=value&" for each parameter, so a call with no
	 * parameters ends in a bare "?". Only the values are URL-encoded, with a space becoming "+"
	 * and ':' becoming "%3A"; the names are inserted as given.
	 */
	private URI requestUri(String path, NameValuePair... parameters)
			throws URISyntaxException, MalformedURLException, UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		sb.append(SCHEME);
		sb.append("://");
		sb.append(remoteAddress);
		sb.append(APIPATH);
		sb.append(path);
		sb.append("?");

		for (NameValuePair parameter : parameters) {
			sb.append(parameter.getName());
			sb.append("=");
			sb.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
			sb.append("&");
		}
		URL url = new URL(sb.toString());
		return url.toURI();
	}

	/**
	 * Lower-casing the constant names gives the searched field names, for example MOBILE_NUMBER
	 * gives "mobile_number".
	 */
	static enum PhonenumberType {
		PHONE, MOBILE_NUMBER, PHONE_NUMBER, PHONE_NUMBER_ALTERNATIVE;

		public String getZendeskName() {
			return toString().toLowerCase();
		}
	}

}
