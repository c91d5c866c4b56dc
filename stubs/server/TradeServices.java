/*
 * Stand-in for the app's API server: the debt-transfer services.
 * A seller offers one of his investments for a price; a buyer pays it at once, or bargains
 * (tradeApply) and pays once the seller confirms. Transfers are kept here, in memory; amounts
 * are in fen.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ApiServer.Form;

public class TradeServices {
	/** One transfer; the public fields are what tradeList and tradeInfo answer. */
	public static class Trade {
		public int id;
		public String title;
		public String comments;
		/** 0 转让中, 1 待卖家确认, 2 交易成功, 3 待买家付款, 4 已关闭 */
		public int status;
		public String statusText;
		public String sellerName;
		public String buyerName;
		public int isConfer;
		public String investId;
		public String tenderId;
		/** principal transferred */
		public long amount;
		/** the price: the asked one, or the buyer's offer while it stands */
		public long tradeAmount;
		public long expirationIncome;
		public String receiveTime;
		public long receiveDays;
		public String expireTime;
		public String createTime;
		public String tradeTime;
		/** the price the seller asks */
		transient long askAmount;

		void status(int status) {
			this.status = status;
			statusText = STATUS[status];
		}
	}

	static final String[] STATUS = { "转让中", "待卖家确认", "交易成功", "待买家付款", "已关闭" };
	final ApiServer server;
	final List<Trade> trades = new CopyOnWriteArrayList<Trade>();

	public TradeServices(ApiServer server) {
		this.server = server;
		server.service("tradeList", this::tradeList);
		server.service("tradeInfo", this::tradeInfo);
		server.service("tradeCalculate", this::tradeCalculate);
		server.service("tradeApply", this::tradeApply);
		server.service("tradePaymentCaptcha", this::tradePaymentCaptcha);
		server.service("tradePayment", this::tradePayment);
		server.service("tradeConfirm", this::tradeConfirm);
		server.service("tradeCancel", this::tradeCancel);
		server.service("tradeClose", this::tradeClose);
		server.service("tradeSaveCaptcha", this::tradeSaveCaptcha);
		server.service("tradeSave", this::tradeSave);
	}

	/** myself: tradeType 2 the user's own transfers, 1 those he buys; else the hall: every transfer. */
	JsonElement tradeList(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		String me = f.user.userName;
		boolean myself = "true".equals(f.get("myself"));
		boolean bought = "1".equals(f.get("tradeType"));
		JsonArray rows = new JsonArray();
		for (int i = trades.size() - 1; i >= 0; i--) {
			Trade t = trades.get(i);
			if (!myself || me.equals(bought ? t.buyerName : t.sellerName)) {
				rows.add(ApiServer.gson.toJsonTree(figures(t)));
			}
		}
		return ApiServer.collection(rows, f);
	}

	JsonElement tradeInfo(Form f) {
		Trade t = trade(f.get("id"));
		if (t == null) {
			return ApiServer.failure("交易不存在");
		}
		JsonObject rs = ApiServer.success();
		rs.add("tradeInfo", ApiServer.gson.toJsonTree(figures(t)));
		rs.add("investInfo", investInfo(t));
		return rs;
	}

	/** What the buyer gains at maturity for a price. */
	JsonElement tradeCalculate(Form f) {
		Trade t = trade(f.get("tradeId"));
		if (t == null) {
			return ApiServer.failure("交易不存在");
		}
		JsonObject rs = ApiServer.success();
		rs.addProperty("expectIncome", figures(t).expirationIncome - f.getInt("tradeAmount", 0));
		return rs;
	}

	/** A buyer's offer (amount) on a transfer open to bargaining, for the seller to confirm. */
	JsonElement tradeApply(Form f) {
		Trade t = trade(f.get("tradeId"));
		String refused = refuseBuyer(f, t);
		if (refused != null) {
			return ApiServer.failure(refused);
		}
		if (t.isConfer != 1) {
			return ApiServer.failure("该交易不接受议价");
		}
		long offer = f.getInt("amount", 0);
		if (offer <= 0) {
			return ApiServer.failure("请输入出价");
		}
		t.buyerName = f.user.userName;
		t.tradeAmount = offer;
		t.status(1);
		return ApiServer.success();
	}

	JsonElement tradePaymentCaptcha(Form f) {
		Trade t = trade(f.get("tradeId"));
		String refused = t != null && t.status == 3 ? refuseParty(f, t, t.buyerName) : refuseBuyer(f, t);
		if (refused != null) {
			return ApiServer.failure(refused);
		}
		server.sendCaptcha(f.user.mobileNo);
		return ApiServer.success();
	}

	/** Pays an open transfer at its price, or the agreed price once the seller has confirmed. */
	JsonElement tradePayment(Form f) {
		Trade t = trade(f.get("tradeId"));
		String refused = t != null && t.status == 3 ? refuseParty(f, t, t.buyerName) : refuseBuyer(f, t);
		if (refused != null) {
			return ApiServer.failure(refused);
		}
		if (!server.captchaOk(f.user.mobileNo, f.get("captcha"))) {
			return ApiServer.failure("验证码错误");
		}
		if (f.user.balance - f.user.freeze < t.tradeAmount) {
			return ApiServer.failure("可用余额不足");
		}
		server.captchas.remove(f.user.mobileNo);
		server.move(f.user, -t.tradeAmount, "TRADE_BUY", "债权购买");
		server.move(server.user(t.sellerName), t.tradeAmount, "TRADE_SELL", "债权转让");
		moveInvestment(t, f.user);
		t.buyerName = f.user.userName;
		t.tradeTime = now();
		t.status(2);
		return ApiServer.success();
	}

	/** The seller accepts the offer (the buyer's own confirmation was his application). */
	JsonElement tradeConfirm(Form f) {
		Trade t = trade(f.get("tradeId"));
		String refused = refuseParty(f, t, null);
		if (refused != null) {
			return ApiServer.failure(refused);
		}
		if (t.status != 1) {
			return ApiServer.failure("该交易无需确认");
		}
		if (f.user.userName.equals(t.sellerName)) {
			t.status(3);
		}
		return ApiServer.success();
	}

	/** Either party withdraws from an offer: the transfer is open again at its asked price. */
	JsonElement tradeCancel(Form f) {
		Trade t = trade(f.get("tradeId"));
		String refused = refuseParty(f, t, null);
		if (refused != null) {
			return ApiServer.failure(refused);
		}
		if (t.status != 1 && t.status != 3) {
			return ApiServer.failure("该交易不能取消");
		}
		t.buyerName = null;
		t.tradeAmount = t.askAmount;
		t.status(0);
		return ApiServer.success();
	}

	JsonElement tradeClose(Form f) {
		Trade t = trade(f.get("tradeId"));
		String refused = refuseParty(f, t, t == null ? null : t.sellerName);
		if (refused != null) {
			return ApiServer.failure(refused);
		}
		if (t.status != 0) {
			return ApiServer.failure("只能关闭转让中的交易");
		}
		t.status(4);
		return ApiServer.success();
	}

	JsonElement tradeSaveCaptcha(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		server.sendCaptcha(f.user.mobileNo);
		return ApiServer.success();
	}

	/**
	 * Publishes one of the user's repaying investments, or (tradeId) saves over his open transfer.
	 * The principal is the investment's, as the whole of it passes to the buyer.
	 */
	JsonElement tradeSave(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		if (!server.captchaOk(f.user.mobileNo, f.get("captcha"))) {
			return ApiServer.failure("验证码错误");
		}
		Trade t = f.get("tradeId") == null ? new Trade() : trade(f.get("tradeId"));
		String refused = f.get("tradeId") == null ? null : refuseParty(f, t, t == null ? null : t.sellerName);
		if (refused == null && t.id > 0 && t.status != 0) {
			refused = "只能修改转让中的交易";
		}
		Investment inv = investment(f.get("investId"));
		if (refused == null && (inv == null || !inv.userName.equals(f.user.userName) || inv.status != Investment.REPAYING)) {
			refused = "请选择回款中的投资";
		}
		for (Trade other : trades) {
			if (refused == null && other != t && other.investId.equals(f.get("investId")) && other.status != 2 && other.status != 4) {
				refused = "该投资已在转让中";
			}
		}
		long amount = f.getInt("amount", 0), price = f.getInt("tradeAmount", 0);
		if (refused == null && amount != inv.amount) {
			refused = "转让本金应为该笔投资的本金";
		}
		if (refused == null && price <= 0) {
			refused = "请输入转让价格";
		}
		String expireTime = f.get("expireTime");
		if (refused == null && (expireTime == null || expireTime.compareTo(now()) <= 0)) {
			refused = "截止日期应晚于今天";
		}
		if (refused != null) {
			return ApiServer.failure(refused);
		}
		server.captchas.remove(f.user.mobileNo);
		t.title = f.get("title");
		t.comments = f.get("comments");
		t.investId = String.valueOf(inv.id);
		t.tenderId = String.valueOf(inv.tender.id);
		t.amount = amount;
		t.tradeAmount = t.askAmount = price;
		t.expireTime = expireTime;
		t.isConfer = f.getInt("isConfer", 0);
		if (t.id == 0) {
			t.sellerName = f.user.userName;
			t.createTime = now();
			t.status(0);
			t.id = trades.size() + 1;
			trades.add(t);
		}
		return ApiServer.success();
	}

	/** The transfer with what its investment still brings in: the unpaid periods and the last due date. */
	Trade figures(Trade t) {
		Investment inv = investment(t.investId);
		List<long[]> parts = inv.schedule();
		t.expirationIncome = 0;
		for (int k = 0; k < parts.size(); k++) {
			Tender.Period p = k < inv.tender.periods.size() ? inv.tender.periods.get(k) : null;
			if (p == null || p.status == 0) {
				t.expirationIncome += parts.get(k)[0] + parts.get(k)[1];
			}
			if (p != null) {
				t.receiveTime = p.dueDate + " 00:00:00";
			}
		}
		try {
			long ms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t.receiveTime).getTime() - System.currentTimeMillis();
			t.receiveDays = Math.max(0, (ms + 86399999L) / 86400000L);
		} catch (Exception e) {
			t.receiveDays = 0;
		}
		return t;
	}

	/** The investment sold: its holder and figures, and the seller to bargain with. */
	JsonObject investInfo(Trade t) {
		Investment inv = investment(t.investId);
		JsonObject o = new JsonObject();
		o.addProperty("id", inv.id);
		o.addProperty("tenderId", inv.tender.id);
		o.addProperty("userName", inv.userName);
		o.addProperty("fullUserName", t.sellerName);
		o.addProperty("createTime", inv.applyTime);
		o.addProperty("amount", inv.amount);
		o.addProperty("period", inv.tender.period);
		o.addProperty("rate", inv.tender.rate);
		o.addProperty("borrowTime", inv.tender.interestTime);
		return o;
	}

	/** From now on the investment's repayments go to the buyer. */
	void moveInvestment(Trade t, User buyer) {
		investment(t.investId).userName = buyer.userName;
	}

	Investment investment(String id) {
		for (Investment i : server.investments) {
			if (String.valueOf(i.id).equals(id)) {
				return i;
			}
		}
		return null;
	}

	Trade trade(String id) {
		for (Trade t : trades) {
			if (String.valueOf(t.id).equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** Why the user can't buy this transfer now, or null. */
	static String refuseBuyer(Form f, Trade t) {
		if (f.user == null) {
			return "请先登录";
		}
		if (t == null) {
			return "交易不存在";
		}
		if (t.status != 0 || t.expireTime.compareTo(now()) < 0) {
			return "该交易当前不能购买";
		}
		return f.user.userName.equals(t.sellerName) ? "不能购买自己转让的债权" : null;
	}

	/** Why the user can't act on this transfer: not the one named, or (party null) neither side. */
	static String refuseParty(Form f, Trade t, String party) {
		if (f.user == null) {
			return "请先登录";
		}
		if (t == null) {
			return "交易不存在";
		}
		String me = f.user.userName;
		boolean ok = party != null ? me.equals(party) : me.equals(t.sellerName) || me.equals(t.buyerName);
		return ok ? null : "你不是该交易的当事人";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
