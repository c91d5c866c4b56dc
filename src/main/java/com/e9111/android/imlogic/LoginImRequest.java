package com.e9111.android.imlogic;

import android.content.Context;
import android.content.Intent;

import com.e9111.android.activity.Main;
import com.e9111.android.domain.OfflineMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Connects to the IM host and logs in as user@imServer. Reports Boolean.TRUE, Boolean.FALSE when
 * the host refuses the log-in, or the Exception when it can't be reached. From then on every
 * incoming message goes to Main as the Intent extra "msg".
 */
public class LoginImRequest extends ImRequest {
	public static boolean loginOk;
	private String user;
	private String password;

	public LoginImRequest(ImResponseHandler handler, Context ctx, String user, String password) {
		super(handler, ctx);
		this.user = user;
		this.password = password;
	}

	@Override
	public void run() {
		// Reset first, so a failed attempt never leaves an earlier success standing.
		loginOk = false;
		// Any earlier connection is closed before a new one replaces it in the shared field.
		if (connection != null)
			connection.disconnect();
		ConnectionConfiguration config = new ConnectionConfiguration(imServer, 5222);
		// the IM host requires TLS and presents a self-signed certificate
		config.setSelfSignedCertificateEnabled(true);
		connection = new XMPPConnection(config);
		try {
			connection.connect();
		} catch (XMPPException e) {
			// An unreachable host reports the XMPPException itself, not FALSE.
			response(e);
			return;
		}
		// The listener is added before login, so no message arriving right after log-in is missed.
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				onMessage((Message) packet);
			}
		}, new PacketTypeFilter(Message.class));
		try {
			connection.login(user, password);
			loginOk = true;
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		response(loginOk);
	}

	private void onMessage(Message msg) {
		// Messages without a body, and error messages, are dropped.
		if (msg.getBody() == null || msg.getType() == Message.Type.error)
			return;
		// Only the part of the sender's address before '@'.
		String from = StringUtils.parseName(msg.getFrom());
		OfflineMessage om = new OfflineMessage();
		// Main and MessageFragment tell system messages by an owner starting with "admin@"
		om.setOwner("admin".equals(from) ? StringUtils.parseBareAddress(msg.getFrom()) : from);
		om.setWith(user);
		om.setSubject(msg.getSubject());
		om.setBody(msg.getBody());
		long now = System.currentTimeMillis();
		om.setSendtime(now);
		om.setStartTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)));
		// The application context is used, so delivery does not depend on the context the request
		// was given.
		Intent it = new Intent(context.getApplicationContext(), Main.class);
		// NEW_TASK is needed when starting from a non-activity context. SINGLE_TOP hands the
		// intent to a Main already on top instead of stacking another.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra("msg", om);
		context.getApplicationContext().startActivity(it);
	}
}
