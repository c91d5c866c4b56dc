/*
 * Drives a running ApiServer over real HTTP: each request is a UTF-8 form posted to /api and its
 * JSON reply is parsed, so the path from form decoding to the service answer is exercised. The
 * single test walks the account flow in order (captcha, register, duplicate checks, login, then
 * getCustomer), and each step depends on the state left by the one before.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Registers, logs in and reads the customer through posted forms, as the app does. */
public class ApiServerTest {
	ApiServer server;

	@Before
	public void start() throws Exception {
		// Port 0 lets the OS pick a free port; post reads the real one back through server.port().
		server = new ApiServer().start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Takes alternating names and values, so an odd count throws on kv[i + 1]; only values are
	 * URL-encoded, e.g. post("service", "getCustomer") sends service=getCustomer. getInputStream
	 * throws for an HTTP error status, so refusals have to come back as JSON with success false.
	 */
	JsonObject post(String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return new JsonParser().parse(new InputStreamReader(c.getInputStream(), "UTF-8")).getAsJsonObject();
	}

	@Test
	public void registerLoginAndGetCustomer() throws Exception {
		assertTrue(post("service", "getCaptcha", "userName", "张三", "mobileNo", "13800000001").get("success").getAsBoolean());
		String code = server.lastCaptcha("13800000001");
		// Picks a captcha sure to differ from the real one: 000001 if the sent code is 000000,
		// otherwise 000000.
		JsonObject wrong = post("service", "register", "userType", "1", "userName", "张三", "password", "pw1",
				"password2", "pw1", "mobileNo", "13800000001", "captcha", code.equals("000000") ? "000001" : "000000", "agent", "");
		assertEquals("验证码错误", wrong.get("resultMessage").getAsString());
		String[] reg = { "service", "register", "userType", "1", "userName", "张三", "password", "pw1",
				"password2", "pw1", "mobileNo", "13800000001", "captcha", code, "agent", "" };
		assertTrue(post(reg).get("success").getAsBoolean());
		// The identical second registration must fail because the name and mobile number now
		// exist.
		assertFalse(post(reg).get("success").getAsBoolean());
		assertFalse(post("service", "registerCheck", "type", "2", "value", "13800000001").get("success").getAsBoolean());

		JsonObject bad = post("service", "login", "deviceType", "ANDROID", "username", "张三", "password", "pw2");
		assertFalse(bad.get("success").getAsBoolean());
		assertEquals("用户名或密码错误", bad.get("resultMessage").getAsString());
		JsonObject login = post("service", "login", "deviceType", "ANDROID", "username", "张三", "password", "pw1");
		assertTrue(login.get("success").getAsBoolean());
		assertEquals("张三", login.get("accessKey").getAsString());

		JsonObject customer = post("service", "getCustomer", "accessKey", login.get("accessKey").getAsString());
		assertTrue(customer.get("success").getAsBoolean());
		assertEquals("张三", customer.get("userName").getAsString());
		assertEquals("13800000001", customer.get("mobileNo").getAsString());
		assertEquals(0, customer.get("available").getAsInt());
		// Without an accessKey no caller is known, so the request must be refused.
		assertFalse(post("service", "getCustomer").get("success").getAsBoolean());
	}
}
