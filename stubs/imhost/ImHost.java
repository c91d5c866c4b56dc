/*
 * Stand-in for the app's IM host (XMPP domain im.example on port 5222, with its HTTPS plugin
 * "asearch" on port 9091), which can't be had here. The XMPP side is Apache Vysper; this class
 * adds what the app asks of the host beyond XMPP: it records every chat message it routes and
 * answers the plugin's two calls (logic.QueryConversationImReq, logic.LoadMessageRequest) from
 * that record. Accounts come from the API stand-in when a user registers.
 */
package imhost;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.core.session.IoSession;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.DeliveryException;
import org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

public class ImHost {
	public static final String DOMAIN = "im.example";
	public static final int XMPP_PORT = 5222;
	public static final int HTTPS_PORT = 9091;
	/** The account system messages come from. */
	public static final String ADMIN = "admin";

	/** One routed chat message; from and to are bare user names. */
	static class Msg {
		String from, to, subject, body;
		long time;
	}

	final List<Msg> messages = new CopyOnWriteArrayList<Msg>();
	final StorageProviderRegistry storage = new MemoryStorageProviderRegistry();
	XMPPServer xmpp;
	HttpsServer http;

	public ImHost start() throws Exception {
		xmpp = new XMPPServer(DOMAIN);
		xmpp.setStorageProviderRegistry(storage);
		Endpoint endpoint = new Endpoint();
		xmpp.addEndpoint(endpoint);
		// Vysper requires TLS; the self-signed keystore beside this class was made with keytool
		xmpp.setTLSCertificateInfo(ImHost.class.getResourceAsStream("keystore.jks"), "imhost");
		xmpp.start();
		// Vysper hands a session's stanzas to a thread pool, out of order: its TLS step could then run
		// after the next stream opener and put an XML prolog in mid-stream. Each in turn instead.
		Field processor = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
		processor.setAccessible(true);
		processor.set(xmpp.getServerRuntimeContext(), new ProtocolWorker());
		recordRelayedMessages();

		// the plugin is served over TLS with the same keystore; the tests' JVM trusts it (argLine)
		KeyStore keys = KeyStore.getInstance("JKS");
		keys.load(ImHost.class.getResourceAsStream("keystore.jks"), "imhost".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "imhost".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTPS_PORT), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(tls));
		http.createContext("/plugins/asearch", this::plugin);
		http.start();
		return this;
	}

	/**
	 * Vysper's TCP endpoint, whose handler also takes MINA 2.0.27's inputClosed (the peer closed
	 * the connection), which Vysper 0.7 predates: the session is closed.
	 */
	static class Endpoint implements org.apache.vysper.xmpp.server.Endpoint {
		ServerRuntimeContext context;
		NioSocketAcceptor acceptor;

		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		public void start() throws IOException {
			acceptor = new NioSocketAcceptor();
			acceptor.getFilterChain().addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
				@Override
				public void inputClosed(IoSession session) {
					session.closeNow();
				}
			};
			handler.setServerRuntimeContext(context);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress(XMPP_PORT));
		}

		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}
	}

	public void stop() {
		http.stop(0);
		xmpp.stop();
	}

	/** Gives a user an IM account (called by the API stand-in when the user registers). */
	public void addUser(String user, String password) throws Exception {
		AccountManagement accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
		accounts.addUser(EntityImpl.parse(user + "@" + DOMAIN), password);
	}

	/** Sends a chat message from the admin account to a user, as the operator's system does. */
	public void pushFromAdmin(String user, String subject, String body) throws Exception {
		Entity to = EntityImpl.parse(user + "@" + DOMAIN);
		Stanza stanza = StanzaBuilder.createMessageStanza(EntityImpl.parse(ADMIN + "@" + DOMAIN), to,
				MessageStanzaType.CHAT, null, body)
				.startInnerElement("subject", NamespaceURIs.JABBER_CLIENT).addText(subject).endInnerElement()
				.build();
		xmpp.getServerRuntimeContext().getStanzaRelay().relay(to, stanza,
				IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
	}

	/** Puts a recorder in front of Vysper's relay between local users. */
	void recordRelayedMessages() {
		ServerRuntimeContext ctx = xmpp.getServerRuntimeContext();
		final DeliveringInternalInboundStanzaRelay local = new DeliveringInternalInboundStanzaRelay(
				ctx.getServerEnitity(), ctx.getResourceRegistry(), storage);
		local.setServerRuntimeContext(ctx);
		((StanzaRelayBroker) ctx.getStanzaRelay()).setInternalRelay(new StanzaRelay() {
			@Override
			public void relay(Entity receiver, Stanza stanza, DeliveryFailureStrategy failure)
					throws DeliveryException {
				record(stanza);
				local.relay(receiver, stanza, failure);
			}
		});
	}

	void record(Stanza stanza) {
		if (!MessageStanza.isOfType(stanza) || stanza.getFrom() == null || stanza.getTo() == null)
			return;
		MessageStanza message = new MessageStanza(stanza);
		try {
			if (message.getMessageType() != MessageStanzaType.CHAT || message.getBody(null) == null
					|| ADMIN.equals(stanza.getFrom().getNode()))
				return;
			Msg m = new Msg();
			m.from = stanza.getFrom().getNode();
			m.to = stanza.getTo().getNode();
			m.subject = message.getSubject(null);
			m.body = message.getBody(null);
			m.time = System.currentTimeMillis();
			messages.add(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void plugin(HttpExchange ex) throws IOException {
		Map<String, String> f = form(ex);
		Object answer = "queryConversation".equals(f.get("service")) ? conversations(f) : history(f);
		byte[] out = new Gson().toJson(answer).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * The conversations of `owner`, one per other user and subject, the latest first: owner, with,
	 * subject, body and startTime of its last message. `start` counts pages from 1 (MessageFragment
	 * sends 1, and 0 on resume, both for the first page).
	 */
	Map<String, Object> conversations(Map<String, String> f) {
		String owner = f.get("owner");
		Map<String, Map<String, Object>> latest = new LinkedHashMap<String, Map<String, Object>>();
		for (Msg m : messages) {
			if (!owner.equals(m.from) && !owner.equals(m.to))
				continue;
			String with = owner.equals(m.from) ? m.to : m.from;
			Map<String, Object> c = new HashMap<String, Object>();
			c.put("id", with + "/" + m.subject);
			c.put("owner", owner);
			c.put("with", with);
			c.put("subject", m.subject);
			c.put("body", m.body);
			c.put("startTime", time(m.time));
			latest.remove(c.get("id"));
			latest.put((String) c.get("id"), c);
		}
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(latest.values());
		Collections.reverse(all);
		int limit = number(f, "limit", 20);
		int from = (Math.max(number(f, "start", 1), 1) - 1) * limit;
		Map<String, Object> rs = page(f);
		rs.put("entities", all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size())));
		return rs;
	}

	/**
	 * The messages between `owner` and `with` on `subject`, oldest first within a page. `start`
	 * is a page index counted back from the newest (TantanFragment asks for size / 20 to see
	 * older ones); `end` tells the oldest page.
	 */
	Map<String, Object> history(Map<String, String> f) {
		String owner = f.get("owner"), with = f.get("with"), subject = f.get("subject");
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Msg m : messages) {
			if (((owner.equals(m.from) && m.to.equals(with)) || (owner.equals(m.to) && m.from.equals(with)))
					&& (subject == null || subject.equals(m.subject))) {
				Map<String, Object> e = new HashMap<String, Object>();
				e.put("body", m.body);
				e.put("talker", m.from);
				e.put("subject", m.subject);
				e.put("time", time(m.time));
				all.add(e);
			}
		}
		int limit = number(f, "limit", 20);
		int to = Math.max(all.size() - number(f, "start", 0) * limit, 0);
		int from = Math.max(to - limit, 0);
		Map<String, Object> rs = page(f);
		rs.put("end", from == 0);
		rs.put("entities", all.subList(from, to));
		return rs;
	}

	static Map<String, Object> page(Map<String, String> f) {
		Map<String, Object> rs = new HashMap<String, Object>();
		rs.put("success", true);
		rs.put("start", number(f, "start", 0));
		rs.put("limit", number(f, "limit", 20));
		return rs;
	}

	static int number(Map<String, String> f, String key, int def) {
		String v = f.get(key);
		return v == null || v.length() == 0 ? def : Integer.parseInt(v);
	}

	static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> f = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return f;
	}
}
