/*
 * Stand-in for the app's API server: the money, bank card and identity services,
 * then the operator's review of a certification. Amounts are in fen; the banks and the
 * withdrawal fees come from data.json; the payment company's side (its SMS codes, the money it
 * moves) is played here.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import server.ApiServer.Form;

public class MoneyServices {
	final ApiServer server;
	/** Each user's certification, by user name; status 1 in review, 2 passed, 3 rejected. */
	final Map<String, JsonObject> certifications = new ConcurrentHashMap<String, JsonObject>();
	/** Card bindings waiting for their SMS code, by bindId; then each user's bound card. */
	final Map<String, JsonObject> bindings = new ConcurrentHashMap<String, JsonObject>();
	final Map<String, JsonObject> cards = new ConcurrentHashMap<String, JsonObject>();
	final AtomicInteger ids = new AtomicInteger();

	public MoneyServices(ApiServer server) {
		this.server = server;
		server.service("tradeQuery", this::tradeQuery);
		server.service("bankcardBindList", this::bankcardBindList);
		server.service("bankSupportList", f -> ApiServer.collection(server.data.get("banks"), f));
		server.service("bankcardBindApply", this::bankcardBindApply);
		server.service("bankcardBindVerify", this::bankcardBindVerify);
		server.service("deductCaptcha", f -> captcha(f, true));
		server.service("deductApply", this::deductApply);
		server.service("commissionCalculate", this::commissionCalculate);
		server.service("withdrawCaptcha", f -> captcha(f, false));
		server.service("withdrawApply", this::withdrawApply);
		server.service("uploadPic", this::uploadPic);
		server.service("certifyApply", this::certifyApply);
		server.service("certifyInfo", this::certifyInfo);
		server.service("certifyAudit", this::certifyAudit);
	}

	/**
	 * The user's money movements, newest first: type 1 money in, 2 money out; the advanced search
	 * matches the title in the row's tenderTitle or transCodeText, the time range and transCode.
	 */
	JsonElement tradeQuery(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		String type = f.get("type"), title = f.get("tenderTitle"), code = f.get("transCode");
		String start = f.get("startTime"), end = f.get("endTime");
		JsonArray rows = new JsonArray();
		for (int i = server.ledger.size() - 1; i >= 0; i--) {
			JsonObject row = server.ledger.get(i);
			String time = text(row, "transTime");
			if (row.get("userName").getAsString().equals(f.user.userName)
					&& (type == null || text(row, "amountType").equals("1".equals(type) ? "+" : "-"))
					&& (empty(title) || (text(row, "tenderTitle") + text(row, "transCodeText")).contains(title))
					&& (empty(code) || code.equals(text(row, "transCode")))
					&& (empty(start) || time.compareTo(start) >= 0) && (empty(end) || time.compareTo(end) <= 0)) {
				rows.add(row);
			}
		}
		return ApiServer.collection(rows, f);
	}

	JsonElement bankcardBindList(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		JsonArray rows = new JsonArray();
		if (cards.containsKey(f.user.userName)) {
			rows.add(cards.get(f.user.userName));
		}
		return ApiServer.collection(rows, f);
	}

	/**
	 * Checks the card for a certified user and has the payment company send its SMS code to the
	 * card's mobile; each call (a resend too) opens a new binding.
	 */
	JsonElement bankcardBindApply(Form f) {
		User u = f.user;
		if (u == null) {
			return ApiServer.failure("请先登录");
		}
		JsonObject cert = certifications.get(u.userName);
		if (u.realNameAuth != 1 && u.realNameAuth != 2) {
			return ApiServer.failure("你还未实名，请先实名");
		}
		if (u.bindCard == 1) {
			return ApiServer.failure("你已绑定银行卡");
		}
		JsonObject bank = bank(f.get("bankCode"));
		String cardNo = String.valueOf(f.get("bankCardNo")), mobileNo = f.get("mobileNo");
		if (bank == null) {
			return ApiServer.failure("不支持该银行");
		}
		if (!cardNo.matches("\\d{16,19}")) {
			return ApiServer.failure("银行卡号应为16至19位数字");
		}
		if (empty(mobileNo)) {
			return ApiServer.failure("手机号码不能为空");
		}
		if (u.userType != 1 && (empty(f.get("province")) || empty(f.get("city")))) {
			return ApiServer.failure("请选择开户省市");
		}
		JsonObject card = new JsonObject();
		card.addProperty("bindId", "B" + ids.incrementAndGet());
		card.addProperty("userName", u.userName);
		card.addProperty("realName", cert.get("realName").getAsString());
		card.addProperty("bankCardNo", cardNo);
		card.addProperty("bankCode", bank.get("bankCode").getAsString());
		card.addProperty("bankName", bank.get("bankName").getAsString());
		card.addProperty("mobileNo", mobileNo);
		card.addProperty("province", f.get("province"));
		card.addProperty("city", f.get("city"));
		bindings.put(card.get("bindId").getAsString(), card);
		server.sendCaptcha(mobileNo);
		JsonObject rs = ApiServer.success();
		rs.add("bindId", card.get("bindId"));
		return rs;
	}

	JsonElement bankcardBindVerify(Form f) {
		JsonObject card = bindings.get(String.valueOf(f.get("bindId")));
		if (f.user == null || card == null || !card.get("userName").getAsString().equals(f.user.userName)) {
			return ApiServer.failure("绑卡申请不存在");
		}
		if (!server.captchaOk(card.get("mobileNo").getAsString(), f.get("verifyCode"))) {
			return ApiServer.failure("验证码错误");
		}
		bindings.remove(card.get("bindId").getAsString());
		cards.put(f.user.userName, card);
		f.user.bindCard = 1;
		return ApiServer.success();
	}

	/** A recharge's code comes from the payment company to the card's mobile, a withdrawal's to the user's. */
	JsonElement captcha(Form f, boolean deduct) {
		JsonObject card = f.user == null ? null : cards.get(f.user.userName);
		if (card == null) {
			return ApiServer.failure("你还未绑卡，请先绑卡");
		}
		if (f.getInt("amount", 0) <= 0) {
			return ApiServer.failure("请输入金额");
		}
		server.sendCaptcha(deduct ? card.get("mobileNo").getAsString() : f.user.mobileNo);
		return ApiServer.success();
	}

	/** The payment company takes the amount from the card (up to its bank's single limit) into the balance. */
	JsonElement deductApply(Form f) {
		JsonObject card = f.user == null ? null : cards.get(f.user.userName);
		if (card == null) {
			return ApiServer.failure("你还未绑卡，请先绑卡");
		}
		long amount = amount(f);
		if (amount <= 0) {
			return ApiServer.failure("请输入充值金额");
		}
		if (!server.captchaOk(card.get("mobileNo").getAsString(), f.get("captcha"))) {
			return ApiServer.failure("验证码错误");
		}
		if (amount > bank(card.get("bankCode").getAsString()).get("singleLimit").getAsLong()) {
			return ApiServer.failure("超出银行单笔限额");
		}
		server.move(f.user, amount, "DEDUCT", "充值");
		JsonObject rs = ApiServer.success();
		rs.addProperty("resultMessage", "充值成功");
		return rs;
	}

	JsonElement commissionCalculate(Form f) {
		JsonObject rs = ApiServer.success();
		rs.addProperty("commission", commission(amount(f), f.get("delay")));
		return rs;
	}

	/** Takes the amount and its fee from the available balance. */
	JsonElement withdrawApply(Form f) {
		User u = f.user;
		if (u == null || !cards.containsKey(u.userName)) {
			return ApiServer.failure("你还未绑卡，请先绑卡");
		}
		long amount = amount(f), fee = commission(amount, f.get("delay"));
		if (amount <= 0) {
			return ApiServer.failure("请输入提现金额");
		}
		if (!server.captchaOk(u.mobileNo, f.get("captcha"))) {
			return ApiServer.failure("验证码错误");
		}
		synchronized (u) {
			if (amount + fee > u.balance - u.freeze) {
				return ApiServer.failure("可用余额不足");
			}
			server.move(u, -amount, "WITHDRAW", "提现");
			if (fee > 0) {
				server.move(u, -fee, "WITHDRAW_FEE", "提现手续费");
			}
		}
		return ApiServer.success();
	}

	/** Keeps the two ID photos and answers where they are served. */
	JsonElement uploadPic(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		JsonObject data = new JsonObject();
		for (String key : new String[] { "cardFront", "cardBack" }) {
			byte[] file = f.files.get(key);
			if (file == null || file.length == 0) {
				return ApiServer.failure("图片上传失败，请稍后重试");
			}
			String name = "id" + f.user.id + "_" + key + "_" + ids.incrementAndGet() + ".jpg";
			server.uploads.put(name, file);
			data.addProperty(key, f.url("/img/" + name));
		}
		JsonObject rs = ApiServer.success();
		rs.add("data", data);
		return rs;
	}

	/** A certification with both photos goes into review; a rejected one may be sent again. */
	JsonElement certifyApply(Form f) {
		User u = f.user;
		if (u == null) {
			return ApiServer.failure("请先登录");
		}
		if (u.realNameAuth == 1 || u.realNameAuth == 2) {
			return ApiServer.failure("实名认证已提交，请勿重复提交");
		}
		if (empty(f.get("realName")) || empty(f.get("address")) || empty(f.get("cardValidity"))) {
			return ApiServer.failure("请填写姓名、有效期和地址");
		}
		if (String.valueOf(f.get("cardId")).trim().length() != 18) {
			return ApiServer.failure("身份证号码应该是18位");
		}
		if (empty(f.get("cardFront")) || empty(f.get("cardBack"))) {
			return ApiServer.failure("请先上传身份证照片");
		}
		JsonObject cert = new JsonObject();
		cert.addProperty("userName", u.userName);
		for (String key : new String[] { "realName", "cardId", "cardValidity", "address", "cardFront", "cardBack" }) {
			cert.addProperty(key, f.get(key).trim());
		}
		certifications.put(u.userName, cert);
		review(u, cert, 1, "");
		return ApiServer.success();
	}

	JsonElement certifyInfo(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		JsonObject rs = ApiServer.success();
		JsonObject cert = certifications.get(f.user.userName);
		if (cert == null) {
			rs.addProperty("userName", f.user.userName);
			rs.addProperty("status", 0);
			rs.addProperty("statusText", "未认证");
			return rs;
		}
		for (Map.Entry<String, JsonElement> e : cert.entrySet()) {
			rs.add(e.getKey(), e.getValue());
		}
		return rs;
	}

	/** The operator's side, never sent by the app: userName, status 2 (pass) or 3 (reject), notPassReasons. */
	JsonElement certifyAudit(Form f) {
		User u = server.user(String.valueOf(f.get("userName")));
		int status = f.getInt("status", 0);
		if (u == null || u.realNameAuth != 1 || (status != 2 && status != 3)) {
			return ApiServer.failure("没有待审核的实名认证");
		}
		if (status == 3 && empty(f.get("notPassReasons"))) {
			return ApiServer.failure("请填写驳回原因");
		}
		review(u, certifications.get(u.userName), status, status == 3 ? f.get("notPassReasons") : "");
		return ApiServer.success();
	}

	void review(User u, JsonObject cert, int status, String reasons) {
		cert.addProperty("status", status);
		cert.addProperty("statusText", new String[] { "未认证", "审核中", "已认证", "认证驳回" }[status]);
		cert.addProperty("notPassReasons", reasons);
		u.realNameAuth = status;
	}

	/** The fee of a withdrawal: a fixed part and a per-mille part by the way (delay) chosen. */
	long commission(long amount, String delay) {
		JsonElement fee = server.data.getAsJsonObject("withdrawFees").get(String.valueOf(delay));
		if (amount <= 0 || fee == null) {
			return 0;
		}
		JsonObject o = fee.getAsJsonObject();
		return o.get("fixed").getAsLong() + amount * o.get("permille").getAsLong() / 1000;
	}

	JsonObject bank(String bankCode) {
		for (JsonElement e : server.data.getAsJsonArray("banks")) {
			if (e.getAsJsonObject().get("bankCode").getAsString().equals(bankCode)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static long amount(Form f) {
		try {
			return Long.parseLong(f.get("amount"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String text(JsonObject row, String key) {
		JsonElement e = row.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
