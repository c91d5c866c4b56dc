/*
 * Stand-in for the app's API server: the system-message services,
 * and the operator's side that adds a system message for a user (Stubs also pushes it over IM).
 * Messages are kept here in memory, newest first.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ApiServer.Form;

public class MessageServices {
	/** The sender of system messages: the IM host's admin account. */
	static final String SENDER = "admin";
	final ApiServer server;
	final List<JsonObject> messages = new CopyOnWriteArrayList<JsonObject>();

	public MessageServices(ApiServer server) {
		this.server = server;
		server.service("systemMessageList", this::systemMessageList);
		server.service("systemMessageInfo", this::systemMessageInfo);
		server.service("sendSystemMessage", this::sendSystemMessage);
	}

	/** The user's messages, newest first: id, title, content, sender, receivers, type, status, sendTime. */
	JsonElement systemMessageList(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		JsonArray rows = new JsonArray();
		for (JsonObject m : messages) {
			if (m.get("receivers").getAsString().equals(f.user.userName))
				rows.add(m);
		}
		return ApiServer.collection(rows, f);
	}

	/** One of the user's messages, which is read from now on. */
	JsonElement systemMessageInfo(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		for (JsonObject m : messages) {
			if (m.get("id").getAsString().equals(f.get("id"))
					&& m.get("receivers").getAsString().equals(f.user.userName)) {
				m.addProperty("status", "read");
				JsonObject rs = ApiServer.success();
				for (Map.Entry<String, JsonElement> e : m.entrySet()) {
					rs.add(e.getKey(), e.getValue());
				}
				return rs;
			}
		}
		return ApiServer.failure("消息不存在");
	}

	/** The operator's side (the app never sends it): userName, title, content. */
	JsonElement sendSystemMessage(Form f) {
		if (server.user(String.valueOf(f.get("userName"))) == null) {
			return ApiServer.failure("用户不存在");
		}
		JsonObject m = new JsonObject();
		m.addProperty("id", messages.size() + 1);
		m.addProperty("title", f.get("title"));
		m.addProperty("content", f.get("content"));
		m.addProperty("sender", SENDER);
		m.addProperty("receivers", f.get("userName"));
		m.addProperty("type", "system");
		m.addProperty("status", "unread");
		m.addProperty("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		messages.add(0, m);
		JsonObject rs = ApiServer.success();
		rs.add("id", m.get("id"));
		return rs;
	}
}
