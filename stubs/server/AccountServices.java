/*
 * Stand-in for the app's API server: the start-up and account services. Users come only from
 * register; the rest comes from data.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.UUID;

import server.ApiServer.Form;

public class AccountServices {
	final ApiServer server;

	public AccountServices(ApiServer server) {
		this.server = server;
		server.service("getWelcomeInfo", this::getWelcomeInfo);
		server.service("login", this::login);
		server.service("carrierList", f -> ApiServer.collection(server.data.get("cities"), f));
		server.service("registerCheck", this::registerCheck);
		server.service("getCaptcha", this::getCaptcha);
		server.service("register", this::register);
		server.service("changePassword", this::changePassword);
		server.service("appLatestVersion", this::appLatestVersion);
		server.service("getCustomer", this::getCustomer);
		server.service("bannerList", this::bannerList);
	}

	JsonElement getWelcomeInfo(Form f) {
		JsonObject rs = ApiServer.success();
		rs.add("welcome", server.data.get("welcome"));
		JsonArray guides = new JsonArray();
		for (JsonElement path : server.data.getAsJsonArray("guides")) {
			guides.add(new JsonPrimitive(f.url(path.getAsString())));
		}
		rs.add("guides", guides);
		return rs;
	}

	JsonElement login(Form f) {
		User u = server.users.get(String.valueOf(f.get("username")));
		if (u == null || !u.password.equals(f.get("password"))) {
			return ApiServer.failure("用户名或密码错误");
		}
		JsonObject rs = ApiServer.success();
		rs.addProperty("accessKey", u.userName);
		rs.addProperty("secretKey", UUID.randomUUID().toString().replace("-", ""));
		return rs;
	}

	/** type 1: userName, 2: mobileNo; fails when the value is taken. */
	JsonElement registerCheck(Form f) {
		String value = String.valueOf(f.get("value"));
		boolean taken = "2".equals(f.get("type")) ? server.userByMobile(value) != null
				: server.users.containsKey(value);
		return taken ? ApiServer.failure(value + "已经存在") : ApiServer.success();
	}

	JsonElement getCaptcha(Form f) {
		String mobileNo = f.get("mobileNo");
		if (empty(mobileNo)) {
			return ApiServer.failure("手机号码不能为空");
		}
		server.sendCaptcha(mobileNo);
		return ApiServer.success();
	}

	JsonElement register(Form f) {
		String userName = f.get("userName"), mobileNo = f.get("mobileNo"), password = f.get("password");
		if (empty(userName) || empty(password) || empty(mobileNo)) {
			return ApiServer.failure("用户名、密码和手机号码不能为空");
		}
		if (!password.equals(f.get("password2"))) {
			return ApiServer.failure("两次输入的密码不一致");
		}
		if (!server.captchaOk(mobileNo, f.get("captcha"))) {
			return ApiServer.failure("验证码错误");
		}
		if (server.users.containsKey(userName)) {
			return ApiServer.failure("用户名已经存在");
		}
		if (server.userByMobile(mobileNo) != null) {
			return ApiServer.failure("手机号码已经存在");
		}
		User u = new User();
		u.userName = userName;
		u.password = password;
		u.mobileNo = mobileNo;
		u.userType = f.getInt("userType", 1);
		u.agent = f.get("agent");
		// a new user belongs to the first city (carrier) of the list
		u.carrierName = server.data.getAsJsonArray("cities").get(0).getAsJsonObject().get("name").getAsString();
		server.addUser(u);
		return ApiServer.success();
	}

	/** The logged-in user's password: the old one must match, the two new ones each other. */
	JsonElement changePassword(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		String newPassword = f.get("newPassword");
		if (!f.user.password.equals(f.get("password"))) {
			return ApiServer.failure("原密码错误");
		}
		if (empty(newPassword)) {
			return ApiServer.failure("新密码不能为空");
		}
		if (!newPassword.equals(f.get("newPassword2"))) {
			return ApiServer.failure("两次输入的密码不一致");
		}
		f.user.password = newPassword;
		return ApiServer.success();
	}

	JsonElement appLatestVersion(Form f) {
		JsonObject rs = ApiServer.success();
		for (Map.Entry<String, JsonElement> e : server.data.getAsJsonObject("version").entrySet()) {
			rs.add(e.getKey(), e.getValue());
		}
		rs.addProperty("url", f.url(rs.get("url").getAsString()));
		return rs;
	}

	JsonElement getCustomer(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		f.user.available = f.user.balance - f.user.freeze;
		JsonObject rs = ApiServer.gson.toJsonTree(f.user).getAsJsonObject();
		rs.addProperty("success", true);
		return rs;
	}

	JsonElement bannerList(Form f) {
		JsonArray banners = new JsonArray();
		for (JsonElement e : server.data.getAsJsonArray("banners")) {
			JsonObject b = new JsonObject();
			for (Map.Entry<String, JsonElement> p : e.getAsJsonObject().entrySet()) {
				String v = p.getValue().getAsString();
				b.addProperty(p.getKey(), v.startsWith("/") ? f.url(v) : v);
			}
			banners.add(b);
		}
		JsonObject rs = ApiServer.success();
		rs.add("banners", banners);
		return rs;
	}

	static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
