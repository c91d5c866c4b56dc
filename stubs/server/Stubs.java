/*
 * Starts the stand-ins of the app's servers together on this machine: the API server (port 8090)
 * and the IM host (im.example, ports 5222 and 9091), whose accounts follow the users registered
 * with the API server, and which pushes each system message the operator adds (the API server's
 * sendSystemMessage) to its user from the admin account. Used by the tests and the start command.
 */
package server;

import com.google.gson.JsonElement;

import imhost.ImHost;

public class Stubs {
	/** The IM password the app logs in with for every user (LoginActivity, GestureVerifyActivity). */
	static final String IM_PASSWORD = "IM_PASSWORD_PLACEHOLDER";
	public final ApiServer api;
	public final ImHost im = new ImHost();

	public Stubs() throws Exception {
		api = new ApiServer();
		api.onRegister(u -> {
			try {
				im.addUser(u.userName, IM_PASSWORD);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		final ApiServer.Service add = api.services.get("sendSystemMessage");
		api.service("sendSystemMessage", f -> {
			JsonElement rs = add.answer(f);
			if (rs.getAsJsonObject().get("success").getAsBoolean())
				im.pushFromAdmin(f.get("userName"), f.get("title"), f.get("content"));
			return rs;
		});
	}

	public Stubs start() throws Exception {
		api.start(8090);
		im.start();
		return this;
	}

	public void stop() {
		api.stop();
		im.stop();
	}

	public static void main(String[] args) throws Exception {
		new Stubs().start();
		System.out.println("API server stand-in on port 8090, IM host stand-in on ports 5222 and 9091");
	}
}
