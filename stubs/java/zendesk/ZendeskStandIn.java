/*
 * Stands in for Zendesk's HTTP API v2 (Zendesk cannot be reached from here): the endpoints the
 * module uses, over HTTPS with Basic auth, data in memory, one printed line per change.
 */
package zendesk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

public class ZendeskStandIn {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final char[] PASS = "changeit".toCharArray();
	private static final Pattern ONE = Pattern.compile("/api/v2/(users|tickets)/(\\d+)\\.json");
	private static final Pattern ALL = Pattern.compile("/api/v2/(users|tickets)\\.json");
	private static final Pattern DISPLAY = Pattern.compile("/api/v2/channels/voice/agents/(\\d+)/tickets/(\\d+)/display\\.json");

	public final Map<String, Map<Long, ObjectNode>> entities = new LinkedHashMap<>();
	public final Map<Long, List<ObjectNode>> comments = new TreeMap<>();
	public final Map<String, byte[]> uploads = new LinkedHashMap<>();
	public final List<String> displays = new ArrayList<>();

	private final JsonNode seed;
	private final HttpsServer server;
	private long nextId = 1;

	public ZendeskStandIn(File seed, int port, File keystore) throws Exception {
		this.seed = MAPPER.readTree(seed);
		for (String type : new String[] {"users", "tickets", "groups"}) {
			Map<Long, ObjectNode> map = new TreeMap<>();
			for (JsonNode e : this.seed.path(type)) {
				long id = e.get("id").asLong();
				map.put(id, (ObjectNode) e);
				nextId = Math.max(nextId, id + 1);
			}
			entities.put(type, map);
		}
		// Zendesk serves a certificate from a public authority, but this stub makes a self-signed
		// localhost key pair on first use. A client must trust this keystore's certificate to
		// connect at all.
		ensureKeystore(keystore);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASS);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
	}

	private static synchronized void ensureKeystore(File keystore) throws Exception {
		if (keystore.exists()) {
			return;
		}
		keystore.getAbsoluteFile().getParentFile().mkdirs();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
				.inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed to create " + keystore);
		}
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = IOUtils.toByteArray(ex.getRequestBody());
			if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Zendesk\"");
				send(ex, 401, error("Couldn't authenticate you"));
				return;
			}
			Map<String, String> query = new LinkedHashMap<>();
			// decoded as a web server decodes a form: "+" and "%20" stand for a space
			String raw = ex.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), query, body);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, error(e.toString()));
		} finally {
			ex.close();
		}
	}

	private synchronized void route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body)
			throws IOException {
		Matcher m;
		if (method.equals("GET") && path.equals("/api/v2/user_fields.json")) {
			send(ex, 200, MAPPER.createObjectNode().set("user_fields", seed.path("user_fields")));
		} else if (method.equals("GET") && path.equals("/api/v2/search.json")) {
			search(ex, query.getOrDefault("query", ""));
		} else if (method.equals("POST") && path.equals("/api/v2/uploads.json") && query.containsKey("filename")) {
			String token = UUID.randomUUID().toString().replace("-", ""), name = query.get("filename");
			uploads.put(token, body);
			System.out.println("upload " + token + ": " + name + " (" + body.length + " bytes)");
			ObjectNode upload = MAPPER.createObjectNode();
			upload.putObject("upload").put("token", token).putObject("attachment").put("file_name", name)
					.put("size", body.length);
			send(ex, 201, upload);
		} else if ((m = ONE.matcher(path)).matches() && (method.equals("GET") || method.equals("PUT"))) {
			String type = m.group(1);
			long id = Long.parseLong(m.group(2));
			ObjectNode stored = entities.get(type).get(id);
			if (stored == null) {
				send(ex, 404, error("RecordNotFound"));
			} else if (method.equals("GET")) {
				send(ex, 200, wrap(type, stored));
			} else {
				ObjectNode given = given(ex, type, body);
				if (given != null) {
					merge(type, id, stored, given);
					System.out.println("updated " + singular(type) + " " + id + ": " + stored);
					send(ex, 200, wrap(type, stored));
				}
			}
		} else if ((m = ALL.matcher(path)).matches() && method.equals("POST")) {
			String type = m.group(1);
			ObjectNode given = given(ex, type, body);
			// Zendesk rejects a new user without a name and a new ticket without a comment. Here
			// any object under the singular key is stored as given, with no field checked.
			if (given != null) {
				long id = nextId++;
				ObjectNode stored = MAPPER.createObjectNode().put("id", id);
				if (type.equals("users")) {
					ObjectNode fields = stored.putObject("user_fields");
					for (JsonNode field : seed.path("user_fields")) {
						fields.putNull(field.path("key").asText());
					}
				}
				merge(type, id, stored, given);
				if (type.equals("users") && !stored.hasNonNull("role")) {
					stored.put("role", "end-user");
				}
				entities.get(type).put(id, stored);
				System.out.println("created " + singular(type) + " " + id + ": " + stored);
				send(ex, 201, wrap(type, stored));
			}
		} else if ((m = DISPLAY.matcher(path)).matches() && method.equals("POST")) {
			ObjectNode agent = entities.get("users").get(Long.valueOf(m.group(1)));
			if (agent == null || !"agent".equals(agent.path("role").asText())
					|| !entities.get("tickets").containsKey(Long.valueOf(m.group(2)))) {
				send(ex, 404, error("RecordNotFound"));
			} else {
				displays.add(m.group(1) + "/" + m.group(2));
				System.out.println("display ticket " + m.group(2) + " to agent " + m.group(1));
				send(ex, 200, MAPPER.createObjectNode());
			}
		} else {
			// Any other request gets a 404 here, including a GET on the users or tickets list
			// (which Zendesk answers with a page of records) and a DELETE.
			send(ex, 404, error("InvalidEndpoint"));
		}
	}

	private void search(HttpExchange ex, String query) throws IOException {
		String type = null;
		List<String[]> terms = new ArrayList<>();
		// Zendesk search also does free-text and range matching, and with no type term it searches
		// every type. Here only exact key:value terms are checked, so a bare word matches nothing
		// and a query without type: returns no results.
		for (String term : query.trim().split("\\s+")) {
			String[] kv = term.split(":", 2);
			if (kv[0].equals("type") && kv.length > 1) {
				type = kv[1] + "s";
			} else if (!term.isEmpty()) {
				terms.add(kv);
			}
		}
		ArrayNode results = MAPPER.createArrayNode();
		for (ObjectNode e : entities.containsKey(type) ? entities.get(type).values() : new ArrayList<ObjectNode>()) {
			boolean match = true;
			for (String[] t : terms) {
				JsonNode v = e.has(t[0]) ? e.get(t[0]) : e.path("user_fields").get(t[0]);
				match &= t.length > 1 && v != null && !v.isNull() && v.asText().equals(t[1]);
			}
			if (match) {
				results.add(e);
			}
		}
		send(ex, 200, MAPPER.createObjectNode().put("count", results.size()).set("results", results));
	}

	private ObjectNode given(HttpExchange ex, String type, byte[] body) throws IOException {
		JsonNode node = body.length == 0 ? null : MAPPER.readTree(body).get(singular(type));
		if (node instanceof ObjectNode) {
			return (ObjectNode) node;
		}
		// Zendesk answers a validation error with "RecordInvalid" as the error and gives the
		// reasons in separate description and details fields. This stub puts all of it in the one
		// error string.
		send(ex, 422, error("RecordInvalid: no \"" + singular(type) + "\" object"));
		return null;
	}

	private void merge(String type, long id, ObjectNode stored, ObjectNode given) {
		for (Map.Entry<String, JsonNode> f : given.properties()) {
			String key = f.getKey();
			JsonNode value = f.getValue(), old = stored.get(key);
			if (type.equals("tickets") && key.equals("comment")) {
				if (value instanceof ObjectNode) {
					comments.computeIfAbsent(id, k -> new ArrayList<>()).add((ObjectNode) value);
					System.out.println("comment on ticket " + id + ": " + value);
				}
			} else if (key.equals("user_fields") && old instanceof ObjectNode && value instanceof ObjectNode) {
				((ObjectNode) old).setAll((ObjectNode) value);
			} else if (!key.equals("id")) {
				stored.set(key, value);
			}
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		try {
			String creds = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			return creds.equals(seed.path("user").asText() + ":" + seed.path("password").asText());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String singular(String type) {
		return type.substring(0, type.length() - 1);
	}

	private static ObjectNode wrap(String type, JsonNode entity) {
		return MAPPER.createObjectNode().set(singular(type), entity);
	}

	private static ObjectNode error(String error) {
		return MAPPER.createObjectNode().put("error", error);
	}

	private static void send(HttpExchange ex, int status, JsonNode json) throws IOException {
		byte[] bytes = MAPPER.writeValueAsBytes(json);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	public static void main(String[] args) throws Exception {
		ZendeskStandIn standIn = new ZendeskStandIn(new File(args.length > 0 ? args[0] : "stubs/zendesk-seed.json"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8443,
				new File(args.length > 2 ? args[2] : "target/zendesk-standin.p12"));
		standIn.start();
		System.out.println("Zendesk stand-in listening on https://localhost:" + standIn.getPort());
	}
}
