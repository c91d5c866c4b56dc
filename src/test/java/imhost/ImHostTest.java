/*
 * Starts an in-process IM host, adds two users and logs both in as Smack clients on port 5222. It
 * checks that each chat message reaches bob with its body, subject and sender, and then that a
 * message pushed from the admin account arrives too. The host's search plugin is queried over
 * HTTPS with form posts: one call lists bob's conversations, and another pages through the
 * messages between bob and alice. The host is stopped in finally, so a failing assertion does not
 * leave it running.
 */
package imhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** Two Smack clients chat through the IM host; its plugin then lists the conversation and the messages. */
public class ImHostTest {

	@Test
	public void chatIsRoutedRecordedAndPaged() throws Exception {
		ImHost host = new ImHost().start();
		try {
			host.addUser("alice", "pw");
			host.addUser("bob", "pw");
			XMPPConnection alice = login("alice"), bob = login("bob");
			// The listener thread queues messages and the test takes them with a 10 s timeout, so
			// a lost message comes back as null and fails the next assertion.
			BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
			bob.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
			for (String body : new String[] { "一", "二", "三" }) {
				Message m = new Message("bob@im.example", Message.Type.chat);
				// The subject is the same value the plugin queries below filter on (subject=12).
				m.setSubject("12");
				m.setBody(body);
				alice.sendPacket(m);
				// Each message is awaited before the next is sent, which keeps their order fixed
				// for the paging checks.
				Message in = inbox.poll(10, TimeUnit.SECONDS);
				assertEquals(body, in.getBody());
				assertEquals("12", in.getSubject());
				assertTrue(in.getFrom().startsWith("alice@im.example"));
			}
			host.pushFromAdmin("bob", "系统消息", "请处理");
			Message sys = inbox.poll(10, TimeUnit.SECONDS);
			assertTrue(sys.getFrom().startsWith("admin@im.example"));
			assertEquals("系统消息", sys.getSubject());

			JsonArray conv = post("/plugins/asearch/asearch", "service=queryConversation&owner=bob&start=1&limit=20")
					.getAsJsonArray("entities");
			assertEquals(1, conv.size());
			JsonObject c = conv.get(0).getAsJsonObject();
			// One conversation, seen from bob's side with alice, shows the latest body, 三.
			assertEquals("bob alice 12 三", c.get("owner").getAsString() + " " + c.get("with").getAsString() + " "
					+ c.get("subject").getAsString() + " " + c.get("body").getAsString());

			// page 0 is the newest two, oldest first; page 1 the one before, and the last page
			JsonObject p0 = post("/plugins/asearch", "owner=bob&with=alice&subject=12&limit=2&start=0");
			assertEquals("二三", bodies(p0));
			// talker names the sender of the message, here alice.
			assertEquals("alice", p0.getAsJsonArray("entities").get(0).getAsJsonObject().get("talker").getAsString());
			assertEquals(false, p0.get("end").getAsBoolean());
			JsonObject p1 = post("/plugins/asearch", "owner=bob&with=alice&subject=12&limit=2&start=1");
			assertEquals("一", bodies(p1));
			// Three messages with limit 2 leave one for page 1, which is the last page, so end is
			// true there and false on page 0.
			assertEquals(true, p1.get("end").getAsBoolean());
			alice.disconnect();
			bob.disconnect();
		} finally {
			host.stop();
		}
	}

	static XMPPConnection login(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("im.example", 5222);
		// Lets the client accept the host's self-signed certificate.
		config.setSelfSignedCertificateEnabled(true);
		XMPPConnection con = new XMPPConnection(config);
		con.connect();
		con.login(user, "pw");
		return con;
	}

	static JsonObject post(String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("https://im.example:9091" + path).openConnection();
		// Writing to the output stream makes this a POST, with the form as a UTF-8 body.
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		// Reading the input stream completes the request, and the reply is parsed as one JSON
		// object.
		return new JsonParser().parse(new InputStreamReader(con.getInputStream(), "UTF-8")).getAsJsonObject();
	}

	static String bodies(JsonObject page) {
		String s = "";
		// Joins the bodies in listed order, so 二 followed by 三 gives 二三.
		for (int i = 0; i < page.getAsJsonArray("entities").size(); i++) {
			s += page.getAsJsonArray("entities").get(i).getAsJsonObject().get("body").getAsString();
		}
		return s;
	}
}
