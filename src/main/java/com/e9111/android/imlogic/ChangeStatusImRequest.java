package com.e9111.android.imlogic;

import android.content.Context;

import org.jivesoftware.smack.packet.Presence;

/**
 * Sets the presence to available or unavailable; the handler may be null.
 */
public class ChangeStatusImRequest extends ImRequest {
	private boolean available;

	public ChangeStatusImRequest(ImResponseHandler handler, Context ctx, boolean available) {
		super(handler, ctx);
		this.available = available;
	}

	@Override
	public void run() {
		// Without an authenticated connection, nothing is sent and FALSE is reported.
		if (!isLoggedIn()) {
			response(Boolean.FALSE);
			return;
		}
		// TRUE means the packet was handed to the connection, not that the server confirmed it.
		connection.sendPacket(new Presence(available ? Presence.Type.available : Presence.Type.unavailable));
		response(Boolean.TRUE);
	}
}
