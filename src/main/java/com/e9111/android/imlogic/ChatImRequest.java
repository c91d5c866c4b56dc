/*
 * Sends one chat message on the shared XMPP connection and tells the handler the outcome: FALSE
 * when no authenticated connection exists or sending throws IllegalStateException.
 */
package com.e9111.android.imlogic;

import android.content.Context;

import org.jivesoftware.smack.packet.Message;

/**
 * Sends one chat message whose subject is the trade id; reports Boolean.TRUE once it is sent.
 */
public class ChatImRequest extends ImRequest {
	private String to;
	private String content;
	private String subject;

	public ChatImRequest(ImResponseHandler handler, Context ctx, String to, String content, String subject) {
		super(handler, ctx);
		this.to = to;
		this.content = content;
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	@Override
	public void run() {
		if (!isLoggedIn()) {
			response(Boolean.FALSE);
			return;
		}
		Message msg = new Message(to, Message.Type.chat);
		msg.setSubject(subject);
		msg.setBody(content);
		try {
			connection.sendPacket(msg);
		} catch (IllegalStateException e) {
			response(Boolean.FALSE);
			return;
		}
		response(Boolean.TRUE);
	}
}
