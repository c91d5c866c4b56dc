/*
 * Stand-in for the app's API server: the demand-deposit services (api.md §2.3), in its order.
 * The product comes from data.json and is kept here, as the area's calls change it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import server.ApiServer.Form;

public class DemandServices {
	final ApiServer server;
	final JsonObject product;

	public DemandServices(ApiServer server) {
		this.server = server;
		product = server.data.getAsJsonObject("demand");
		server.service("demand", this::demand);
	}

	JsonElement demand(Form f) {
		JsonArray list = new JsonArray();
		list.add(product);
		JsonObject rs = ApiServer.success();
		rs.add("DemandDto", list);
		return rs;
	}
}
