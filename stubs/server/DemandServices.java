/*
 * Stand-in for the app's API server: the demand-deposit services.
 * The product comes from data.json and is kept here, as the area's calls change it; each user's
 * demand account, orders (委托单) and trades (交易单) live in memory. Amounts are in fen.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ApiServer.Form;

public class DemandServices {
	/** One user's demand account: what demandAccount answers. */
	static class Account {
		long amount;
		long freezeAmount;
		long lastIncome;
		long totalInvestAmount;
		long totalIncome;
		/** newest first */
		final List<JsonObject> applies = new CopyOnWriteArrayList<JsonObject>();
		final List<JsonObject> trades = new CopyOnWriteArrayList<JsonObject>();
	}

	final ApiServer server;
	final JsonObject product;
	final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** What each user's last SMS code was sent for: captchaType and amount. */
	final Map<String, String> captchaFor = new ConcurrentHashMap<String, String>();

	public DemandServices(ApiServer server) {
		this.server = server;
		product = server.data.getAsJsonObject("demand");
		server.service("demand", this::demand);
		server.service("demandAccount", this::demandAccount);
		server.service("demandCaptcha", this::demandCaptcha);
		server.service("demandPurchase", f -> transfer(f, "DEMAND_PURCHASE"));
		server.service("demandRedeem", f -> transfer(f, "DEMAND_REDEEM"));
		server.service("demandApply", f -> f.user == null ? ApiServer.failure("请先登录")
				: ApiServer.collection(array(account(f.user).applies), f));
		server.service("demandTrade", f -> f.user == null ? ApiServer.failure("请先登录")
				: ApiServer.collection(array(account(f.user).trades), f));
		// the operator's end-of-day run (the app never sends it): a day's income to every holder
		server.service("demandSettle", this::settle);
	}

	JsonElement demand(Form f) {
		JsonArray list = new JsonArray();
		list.add(product);
		JsonObject rs = ApiServer.success();
		rs.add("DemandDto", list);
		return rs;
	}

	JsonElement demandAccount(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		if (!product.get("id").getAsString().equals(f.get("demandId"))) {
			return ApiServer.failure("活期产品不存在");
		}
		Account a = account(f.user);
		JsonObject rs = ApiServer.success();
		rs.addProperty("amount", a.amount);
		rs.addProperty("freezeAmount", a.freezeAmount);
		rs.addProperty("lastIncome", a.lastIncome);
		rs.addProperty("totalInvestAmount", a.totalInvestAmount);
		rs.addProperty("totalIncome", a.totalIncome);
		return rs;
	}

	JsonElement demandCaptcha(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		String type = f.get("captchaType");
		if (!"DEMAND_PURCHASE".equals(type) && !"DEMAND_REDEEM".equals(type)) {
			return ApiServer.failure("验证码类型错误");
		}
		if (amount(f) <= 0) {
			return ApiServer.failure("金额必须大于0");
		}
		server.sendCaptcha(f.user.mobileNo);
		captchaFor.put(f.user.userName, type + ":" + amount(f));
		return ApiServer.success();
	}

	/** demandPurchase (balance → demand account) and demandRedeem (back), checked in that order. */
	JsonElement transfer(Form f, String type) {
		User u = f.user;
		if (u == null) {
			return ApiServer.failure("请先登录");
		}
		if (!product.get("id").getAsString().equals(f.get("demandId"))) {
			return ApiServer.failure("活期产品不存在");
		}
		boolean purchase = type.equals("DEMAND_PURCHASE");
		String now = new SimpleDateFormat("HH:mm:ss").format(new Date());
		String start = product.get(purchase ? "purchaseStartTime" : "redeemStartTime").getAsString();
		String end = product.get(purchase ? "purchaseEndTime" : "redeemEndTime").getAsString();
		if (now.compareTo(start) < 0 || now.compareTo(end) > 0) {
			return ApiServer.failure((purchase ? "申购" : "赎回") + "时间为每日" + start + "至" + end);
		}
		long amount = amount(f);
		if (amount <= 0) {
			return ApiServer.failure("金额必须大于0");
		}
		if (!server.captchaOk(u.mobileNo, f.get("captcha"))
				|| !(type + ":" + amount).equals(captchaFor.get(u.userName))) {
			return ApiServer.failure("验证码错误");
		}
		Account a = account(u);
		synchronized (product) {
			synchronized (u) {
				if (purchase && amount > u.balance - u.freeze) {
					return ApiServer.failure("可用余额不足");
				}
				if (purchase && amount > product.get("totalAmount").getAsLong() - product.get("actualAmount").getAsLong()) {
					return ApiServer.failure("超过可申购金额");
				}
				if (!purchase && amount > a.amount - a.freezeAmount) {
					return ApiServer.failure("超过可赎回金额");
				}
				captchaFor.remove(u.userName);
				server.captchas.remove(u.mobileNo);
				server.move(u, purchase ? -amount : amount, type, purchase ? "活期转入" : "活期赎回");
				a.amount += purchase ? amount : -amount;
				add(product, "actualAmount", purchase ? amount : -amount);
				if (purchase) {
					a.totalInvestAmount += amount;
					add(product, "totalInvestAmount", amount);
				}
				record(a, purchase ? "转入" : "转出", amount);
			}
		}
		return ApiServer.success();
	}

	/** A day's income at the product's year rate (fen, rounded down), kept in the demand account. */
	JsonElement settle(Form f) {
		double yearRate = product.get("yearRate").getAsDouble();
		synchronized (product) {
			for (Account a : accounts.values()) {
				long income = (long) Math.floor(a.amount * yearRate / 100 / 365);
				a.lastIncome = income;
				if (income > 0) {
					a.amount += income;
					a.totalIncome += income;
					add(product, "actualAmount", income);
					add(product, "totalIncome", income);
					record(a, "收益", income);
				}
			}
		}
		return ApiServer.success();
	}

	/** The amount sent, in fen (0 when missing or not a whole number). */
	static long amount(Form f) {
		try {
			return Long.parseLong(f.get("amount"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Gson of this version writes a JsonObject in a list as its fields, so rows go as a JsonArray. */
	static JsonArray array(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject row : rows) {
			a.add(row);
		}
		return a;
	}

	Account account(User u) {
		return accounts.computeIfAbsent(u.userName, k -> new Account());
	}

	/** An order and its trade, both done at once; the trade shows the account's balance after it. */
	static void record(Account a, String typeText, long amount) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		if (!typeText.equals("收益")) {
			JsonObject apply = new JsonObject();
			apply.addProperty("createTime", now);
			apply.addProperty("statusText", typeText + "成功");
			apply.addProperty("totalAmount", amount);
			apply.addProperty("handleAmount", amount);
			a.applies.add(0, apply);
		}
		JsonObject trade = new JsonObject();
		trade.addProperty("createTime", now);
		trade.addProperty("typeText", typeText);
		trade.addProperty("statusText", "成功");
		trade.addProperty("amount", amount);
		trade.addProperty("validBalance", a.amount - a.freezeAmount);
		a.trades.add(0, trade);
	}

	static void add(JsonObject o, String key, long amount) {
		o.addProperty(key, o.get(key).getAsLong() + amount);
	}
}
