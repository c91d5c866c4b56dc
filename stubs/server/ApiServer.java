/*
 * Stand-in for the app's API server (http://api.site.example:8090/api), which can't be had here.
 * Written from what the app sends and reads; users live in memory only.
 * Each area registers its services in a class of its own (AREAS); this class keeps
 * what they share: the users, the accessKey lookup, the SMS codes, the replies and the data file.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
	/** The areas; each class registers its services when it is there. */
	static final String[] AREAS = { "server.AccountServices", "server.TenderServices",
			"server.DemandServices", "server.TradeServices", "server.MoneyServices",
			"server.ContentServices", "server.MessageServices" };

	public interface Service {
		JsonElement answer(Form f) throws Exception;
	}

	/** Told of each new user (the IM host gives it an account). */
	public interface RegisterListener {
		void registered(User user);
	}

	/** One posted form: its fields, its files (multipart), the host it was sent to, and the user of its accessKey. */
	public static class Form {
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		String host;
		public User user;

		public String get(String key) {
			return params.get(key);
		}

		public int getInt(String key, int def) {
			String v = params.get(key);
			return v == null || v.length() == 0 ? def : (int) Double.parseDouble(v);
		}

		/** An address on this server, as the client reached it. */
		public String url(String path) {
			return "http://" + host + path;
		}
	}

	static final Gson gson = new Gson();
	final JsonObject data;
	final Map<String, Service> services = new HashMap<String, Service>();
	final Map<String, User> users = new ConcurrentHashMap<String, User>();
	final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
	final List<RegisterListener> registerListeners = new CopyOnWriteArrayList<RegisterListener>();
	final Random random = new Random();
	/** Every money movement of the users, oldest first: what tradeQuery lists. */
	final List<JsonObject> ledger = new CopyOnWriteArrayList<JsonObject>();
	/** The apk of each published version, by the path of its url. */
	final Map<String, byte[]> apks = new ConcurrentHashMap<String, byte[]>();
	/** Files the users uploaded, served under /img/ by name. */
	final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
	/** The investments in tenders (TenderServices), oldest first; debt trades sell them on. */
	final List<Investment> investments = new CopyOnWriteArrayList<Investment>();
	HttpServer http;

	public ApiServer() throws Exception {
		InputStream in = ApiServer.class.getResourceAsStream("data.json");
		data = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
		in.close();
		for (String name : AREAS) {
			try {
				Class.forName(name).getConstructor(ApiServer.class).newInstance(this);
			} catch (ClassNotFoundException e) {
			}
		}
	}

	public ApiServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api", ex -> reply(ex, answer(form(ex))));
		http.createContext("/img/", ex -> reply(ex, image(ex.getRequestURI().getPath().substring(5))));
		http.createContext("/apk/", ex -> reply(ex, apks.get(ex.getRequestURI().getPath())));
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void onRegister(RegisterListener l) {
		registerListeners.add(l);
	}

	/** The last SMS code sent to a mobile number, as the phone would receive it. */
	public String lastCaptcha(String mobileNo) {
		return captchas.get(mobileNo);
	}

	/** A registered user, for the operator's side of the tests (e.g. a balance to start with). */
	public User user(String userName) {
		return users.get(userName);
	}

	/**
	 * The operator publishes a version of the app: appLatestVersion answers with it from now on,
	 * and its apk (if given) is served at its url.
	 */
	public void publishVersion(int versionCode, String versionName, String subject, boolean forceUpdate, byte[] apk) {
		JsonObject v = new JsonObject();
		v.addProperty("versionCode", versionCode);
		v.addProperty("versionName", versionName);
		v.addProperty("pubTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		v.addProperty("subject", subject);
		v.addProperty("url", "/apk/update-" + versionCode + ".apk");
		v.addProperty("forceUpdate", forceUpdate ? 1 : 0);
		v.addProperty("deviceType", "ANDROID");
		if (apk != null) {
			apks.put(v.get("url").getAsString(), apk);
		}
		data.add("version", v);
	}

	/**
	 * Moves an amount (fen; negative = out of the account) on a user's balance and records it:
	 * transCode names the kind of movement, transCodeText is what the user reads.
	 */
	void move(User u, long amount, String transCode, String transCodeText) {
		synchronized (u) {
			u.balance += amount;
			JsonObject row = new JsonObject();
			row.addProperty("userName", u.userName);
			row.addProperty("transTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			row.addProperty("transCode", transCode);
			row.addProperty("transCodeText", transCodeText);
			row.addProperty("amount", Math.abs(amount));
			row.addProperty("amountType", amount < 0 ? "-" : "+");
			row.addProperty("balance", u.balance);
			ledger.add(row);
		}
	}

	void service(String name, Service s) {
		services.put(name, s);
	}

	void addUser(User u) {
		u.id = String.valueOf(users.size() + 1);
		users.put(u.userName, u);
		for (RegisterListener l : registerListeners) {
			l.registered(u);
		}
	}

	User userByMobile(String mobileNo) {
		for (User u : users.values()) {
			if (u.mobileNo.equals(mobileNo))
				return u;
		}
		return null;
	}

	/** Plays the SMS gateway: makes a 6-digit code and keeps it as the last sent to that mobile. */
	String sendCaptcha(String mobileNo) {
		String code = String.format("%06d", random.nextInt(1000000));
		captchas.put(mobileNo, code);
		return code;
	}

	boolean captchaOk(String mobileNo, String code) {
		return code != null && code.equals(captchas.get(mobileNo));
	}

	static JsonObject success() {
		JsonObject rs = new JsonObject();
		rs.addProperty("success", true);
		return rs;
	}

	static JsonObject failure(String message) {
		JsonObject rs = new JsonObject();
		rs.addProperty("success", false);
		rs.addProperty("resultMessage", message);
		return rs;
	}

	/**
	 * A CollectionResult {totalPages, totalRows, rows} of page `start` (from 1) of `limit` rows;
	 * rows is a JsonArray or a list of objects.
	 */
	static JsonObject collection(Object rows, Form f) {
		JsonArray all = rows instanceof JsonArray ? (JsonArray) rows : gson.toJsonTree(rows).getAsJsonArray();
		int limit = f.getInt("limit", 20);
		int from = (Math.max(f.getInt("start", 1), 1) - 1) * limit;
		JsonArray page = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + limit); i++) {
			page.add(all.get(i));
		}
		JsonObject rs = success();
		rs.addProperty("totalPages", (all.size() + limit - 1) / limit);
		rs.addProperty("totalRows", all.size());
		rs.add("rows", page);
		return rs;
	}

	Form form(HttpExchange ex) throws IOException {
		Form f = new Form();
		f.host = ex.getRequestHeaders().getFirst("Host");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		String query = ex.getRequestURI().getRawQuery();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data")) {
			// each part: headers naming the field (and a filename for a file), a blank line, the value
			String raw = body.toString("ISO-8859-1");
			for (String part : raw.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
				if (head < 0 || !name.find() || name.start() > head) {
					continue;
				}
				byte[] value = part.substring(head + 4, part.length() - 2).getBytes("ISO-8859-1");
				if (part.substring(0, head).contains("filename=")) {
					f.files.put(name.group(1), value);
				} else {
					f.params.put(name.group(1), new String(value, "UTF-8"));
				}
			}
			body.reset();
		}
		for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				f.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String accessKey = f.get("accessKey");
		f.user = accessKey == null ? null : users.get(accessKey);
		return f;
	}

	Object answer(Form f) {
		Service s = services.get(f.get("service"));
		if (s == null) {
			return failure("未知的服务：" + f.get("service"));
		}
		try {
			return s.answer(f);
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		}
	}

	/** An uploaded file, or a generated one-colour PNG for each image named in the data file: ["RRGGBB", width, height]. */
	Object image(String name) throws IOException {
		if (uploads.containsKey(name)) {
			return uploads.get(name);
		}
		JsonElement spec = data.getAsJsonObject("images").get(name);
		if (spec == null) {
			return null;
		}
		JsonArray a = spec.getAsJsonArray();
		BufferedImage img = new BufferedImage(a.get(1).getAsInt(), a.get(2).getAsInt(), BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.parseInt(a.get(0).getAsString(), 16);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** JSON → 200, bytes → 200 image/png (or apk), an exception → 500 with its text, null → 404. */
	static void reply(HttpExchange ex, Object rs) throws IOException {
		int code = rs == null ? 404 : rs instanceof Exception ? 500 : 200;
		byte[] b = rs instanceof byte[] ? (byte[]) rs : String.valueOf(rs).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", rs instanceof byte[]
				? ex.getRequestURI().getPath().endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png"
				: rs instanceof JsonElement ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		new ApiServer().start(port);
		System.out.println("API server stand-in on port " + port + ", path /api");
	}
}
