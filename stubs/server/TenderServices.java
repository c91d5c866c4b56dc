/*
 * Stand-in for the app's API server: the tender services, then the
 * operator's side, which the app never sends: tenderApprove (opens an application for investment),
 * tenderMaterialAdd (HTML and photos of /img/), tenderRelease (pays a full loan to the borrower and
 * makes its repayment plan). Money moves through ApiServer.move.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ApiServer.Form;

public class TenderServices {
	final ApiServer server;
	/** Newest first. */
	final List<Tender> tenders = new CopyOnWriteArrayList<Tender>();
	/** One sequence for the ids of tenders, materials, periods and investments. */
	int lastId;

	public TenderServices(ApiServer server) {
		this.server = server;
		server.service("tenderList", this::tenderList);
		server.service("tenderInfo", this::tenderInfo);
		server.service("tenderMaterialInfo", this::tenderMaterialInfo);
		server.service("tenderInvestList", this::tenderInvestList);
		server.service("investCaptcha", this::investCaptcha);
		server.service("investTender", this::investTender);
		server.service("tenderApply", this::tenderApply);
		server.service("tenderFinanceInfo", this::tenderFinanceInfo);
		server.service("repaymentCaptcha", this::repaymentCaptcha);
		server.service("repayment", this::repayment);
		server.service("myInvestList", this::myInvestList);
		server.service("tenderInvestInfo", this::tenderInvestInfo);
		server.service("tenderApprove", this::tenderApprove);
		server.service("tenderMaterialAdd", this::tenderMaterialAdd);
		server.service("tenderRelease", this::tenderRelease);
	}

	/**
	 * Open tenders of the city (carrierId), or with myself=true the user's own; status 100 asks for
	 * those in review, 110 for those released, any other a status.
	 */
	JsonElement tenderList(Form f) {
		boolean myself = "true".equals(f.get("myself"));
		if (myself && f.user == null) {
			return ApiServer.failure("请先登录");
		}
		int status = f.getInt("status", 0);
		String carrierId = f.get("carrierId");
		JsonArray rows = new JsonArray();
		for (Tender t : tenders) {
			boolean shown = myself ? t.userName.equals(f.user.userName)
					: t.status >= Tender.OPEN && (carrierId == null || carrierId.equals(t.carrierId));
			boolean inTab = status == 100 ? t.status < Tender.OPEN : status == 110 ? t.status >= Tender.REPAYING
					: status == 0 || t.status == status;
			if (shown && inTab) {
				rows.add(t.json());
			}
		}
		return ApiServer.collection(rows, f);
	}

	JsonElement tenderInfo(Form f) {
		Tender t = tender(f.get("tenderId"));
		if (t == null) {
			return ApiServer.failure("标的不存在");
		}
		JsonObject dto = t.json();
		JsonArray materials = new JsonArray();
		for (JsonObject m : t.materials) {
			JsonObject row = new JsonObject();
			row.add("id", m.get("id"));
			row.add("title", m.get("title"));
			materials.add(row);
		}
		dto.add("materials", materials);
		JsonObject rs = ApiServer.success();
		rs.add("tenderDto", dto);
		return rs;
	}

	JsonElement tenderMaterialInfo(Form f) {
		for (Tender t : tenders) {
			for (JsonObject m : t.materials) {
				if (m.get("id").getAsString().equals(f.get("materialId"))) {
					JsonObject dto = new JsonObject();
					dto.add("title", m.get("title"));
					dto.add("content", m.get("content"));
					JsonArray images = new JsonArray();
					for (JsonElement image : m.getAsJsonArray("images")) {
						JsonObject o = new JsonObject();
						o.add("title", image.getAsJsonObject().get("title"));
						o.addProperty("image", f.url("/img/" + image.getAsJsonObject().get("image").getAsString()));
						images.add(o);
					}
					dto.add("images", images);
					JsonObject rs = ApiServer.success();
					rs.add("materialDto", dto);
					return rs;
				}
			}
		}
		return ApiServer.failure("材料不存在");
	}

	JsonElement tenderInvestList(Form f) {
		Tender t = tender(f.get("tenderId"));
		if (t == null) {
			return ApiServer.failure("标的不存在");
		}
		JsonArray rows = new JsonArray();
		for (Investment i : server.investments) {
			if (i.tender == t) {
				JsonObject row = new JsonObject();
				row.addProperty("id", i.id);
				row.addProperty("title", t.title);
				row.addProperty("amount", i.amount);
				row.addProperty("createTime", i.applyTime);
				row.addProperty("userName", i.userName);
				rows.add(row);
			}
		}
		return ApiServer.collection(rows, f);
	}

	JsonElement investCaptcha(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		Tender t = tender(f.get("tenderId"));
		if (t == null || t.status != Tender.OPEN) {
			return ApiServer.failure("该标的不可投资");
		}
		server.sendCaptcha(f.user.mobileNo);
		return ApiServer.success();
	}

	synchronized JsonElement investTender(Form f) {
		User u = f.user;
		if (u == null) {
			return ApiServer.failure("请先登录");
		}
		if (!server.captchaOk(u.mobileNo, f.get("captcha"))) {
			return ApiServer.failure("验证码错误");
		}
		Tender t = tender(f.get("tenderId"));
		long amount = f.getInt("amount", 0);
		if (t == null || t.status != Tender.OPEN || t.userName.equals(u.userName)) {
			return ApiServer.failure("该标的不可投资");
		}
		if (amount <= 0 || amount > t.amount - t.actualAmount) {
			return ApiServer.failure("可投金额小于当前投资金额");
		}
		if (t.minLentAmount > 0 && amount % t.minLentAmount != 0) {
			return ApiServer.failure("投资金额须为最小投资金额的整数倍");
		}
		if (amount > u.balance - u.freeze) {
			return ApiServer.failure("当前余额不足");
		}
		server.move(u, -amount, "INVEST", "投资");
		t.actualAmount += amount;
		if (t.actualAmount == t.amount) {
			t.status = Tender.FULL;
		}
		Investment i = new Investment();
		i.id = ++lastId;
		i.tender = t;
		i.userName = u.userName;
		i.amount = amount;
		i.applyTime = date(0, "yyyy-MM-dd HH:mm:ss");
		server.investments.add(i);
		return ApiServer.success();
	}

	/** Keeps an application as a tender of the user, in review until the operator approves it. */
	JsonElement tenderApply(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		JsonElement repaymentType = server.data.getAsJsonObject("repaymentTypes").get(String.valueOf(f.get("repaymentType")));
		JsonElement type = server.data.getAsJsonObject("tenderTypes").get(String.valueOf(f.get("type")));
		Tender t = new Tender();
		t.title = f.get("title");
		t.amount = f.getInt("amount", 0);
		t.period = f.getInt("period", 0);
		t.contactNumber = f.get("contactNumber");
		if (AccountServices.empty(t.title) || AccountServices.empty(t.contactNumber) || t.amount <= 0 || t.period <= 0
				|| repaymentType == null || type == null) {
			return ApiServer.failure("请完整填写融资申请");
		}
		t.id = ++lastId;
		t.userName = f.user.userName;
		t.type = f.get("type");
		t.guaranteeTypeText = type.getAsString();
		t.repaymentType = f.get("repaymentType");
		t.repaymentTypeText = repaymentType.getAsString();
		t.carrierName = f.user.carrierName;
		for (JsonElement c : server.data.getAsJsonArray("cities")) {
			if (c.getAsJsonObject().get("name").getAsString().equals(t.carrierName)) {
				t.carrierId = c.getAsJsonObject().get("id").getAsString();
			}
		}
		t.applyTime = date(0, "yyyy-MM-dd HH:mm:ss");
		tenders.add(0, t);
		JsonObject rs = ApiServer.success();
		rs.addProperty("tenderId", t.id);
		return rs;
	}

	JsonElement tenderFinanceInfo(Form f) {
		Tender t = tender(f.get("tenderId"));
		if (f.user == null || t == null || !t.userName.equals(f.user.userName)) {
			return ApiServer.failure("标的不存在");
		}
		JsonArray periods = new JsonArray();
		for (Tender.Period p : t.periods) {
			JsonObject o = ApiServer.gson.toJsonTree(p).getAsJsonObject();
			o.addProperty("amount", p.principal + p.interest);
			o.addProperty("statusText", p.status == 0 ? "待还" : "已还");
			periods.add(o);
		}
		JsonObject rs = ApiServer.success();
		rs.add("TenderBase", t.json());
		rs.add("periods", periods);
		return rs;
	}

	JsonElement repaymentCaptcha(Form f) {
		if (f.user == null || period(f.user, f.get("repaymentIds")) == null) {
			return ApiServer.failure("还款期不存在");
		}
		server.sendCaptcha(f.user.mobileNo);
		return ApiServer.success();
	}

	/** Pays a due period from the borrower's balance to the investments' owners, each its part. */
	synchronized JsonElement repayment(Form f) {
		User u = f.user;
		Tender.Period p = u == null ? null : period(u, f.get("repaymentIds"));
		if (p == null || p.status != 0) {
			return ApiServer.failure("还款期不存在或已还");
		}
		if (!server.captchaOk(u.mobileNo, f.get("captcha"))) {
			return ApiServer.failure("验证码错误");
		}
		if (p.principal + p.interest > u.balance - u.freeze) {
			return ApiServer.failure("当前余额不足");
		}
		Tender t = null;
		for (Tender each : tenders) {
			if (each.periods.contains(p)) {
				t = each;
			}
		}
		server.move(u, -(p.principal + p.interest), "REPAYMENT", "还款");
		for (Investment i : server.investments) {
			if (i.tender == t) {
				long[] part = i.schedule().get(p.peroid - 1);
				server.move(server.user(i.userName), part[0] + part[1], "RECEIVE", "回款");
			}
		}
		p.status = 2;
		boolean repaid = true;
		for (Tender.Period each : t.periods) {
			repaid &= each.status == 2;
		}
		if (repaid) {
			t.status = Tender.REPAID;
			for (Investment i : server.investments) {
				if (i.tender == t) {
					i.status = Investment.REPAID;
				}
			}
		}
		return ApiServer.success();
	}

	JsonElement myInvestList(Form f) {
		if (f.user == null) {
			return ApiServer.failure("请先登录");
		}
		int status = f.getInt("status", 0);
		JsonArray rows = new JsonArray();
		for (Investment i : Investment.of(server, f.user.userName)) {
			if (status == 0 || i.status == status) {
				rows.add(invest(i));
			}
		}
		return ApiServer.collection(rows, f);
	}

	JsonElement tenderInvestInfo(Form f) {
		Investment i = null;
		for (Investment each : server.investments) {
			if (f.user != null && String.valueOf(each.id).equals(f.get("investId")) && each.userName.equals(f.user.userName)) {
				i = each;
			}
		}
		if (i == null) {
			return ApiServer.failure("投资不存在");
		}
		JsonObject invest = invest(i);
		long interest = 0;
		JsonArray periods = new JsonArray();
		List<long[]> parts = i.schedule();
		for (int k = 0; k < parts.size(); k++) {
			interest += parts.get(k)[1];
			if (k < i.tender.periods.size()) {
				Tender.Period p = i.tender.periods.get(k);
				JsonObject o = new JsonObject();
				o.addProperty("peroid", p.peroid);
				o.addProperty("dueDate", p.dueDate);
				o.addProperty("amount", parts.get(k)[0] + parts.get(k)[1]);
				o.addProperty("statusText", p.status == 0 ? "待收" : "已收");
				periods.add(o);
			}
		}
		invest.addProperty("interest", interest);
		JsonObject rs = ApiServer.success();
		rs.add("invest", invest);
		rs.add("periods", periods);
		return rs;
	}

	/** The operator opens an application for investment: its rate, least amount lent and purpose. */
	JsonElement tenderApprove(Form f) {
		Tender t = tender(f.get("tenderId"));
		if (t == null || t.status != Tender.REVIEW) {
			return ApiServer.failure("标的不在审核中");
		}
		t.rate = Double.parseDouble(f.get("rate"));
		t.minLentAmount = f.getInt("minLentAmount", 0);
		t.purposeText = f.get("purpose");
		t.expireTime = date(7, "yyyy-MM-dd HH:mm:ss");
		t.status = Tender.OPEN;
		return ApiServer.success();
	}

	/** images: "title:file,title:file", files of the data file's images that /img/ serves. */
	JsonElement tenderMaterialAdd(Form f) {
		Tender t = tender(f.get("tenderId"));
		if (t == null) {
			return ApiServer.failure("标的不存在");
		}
		JsonObject m = new JsonObject();
		m.addProperty("id", ++lastId);
		m.addProperty("title", f.get("title"));
		m.addProperty("content", f.get("content"));
		JsonArray images = new JsonArray();
		for (String pair : String.valueOf(f.get("images")).split(",")) {
			String[] p = pair.split(":");
			if (p.length == 2 && server.data.getAsJsonObject("images").has(p[1])) {
				JsonObject image = new JsonObject();
				image.addProperty("title", p[0]);
				image.addProperty("image", p[1]);
				images.add(image);
			}
		}
		m.add("images", images);
		t.materials.add(m);
		JsonObject rs = ApiServer.success();
		rs.add("materialId", m.get("id"));
		return rs;
	}

	/** Pays a full tender to its borrower; interest runs from today, the plan sums the investments'. */
	synchronized JsonElement tenderRelease(Form f) {
		Tender t = tender(f.get("tenderId"));
		if (t == null || t.status != Tender.FULL) {
			return ApiServer.failure("标的未满标");
		}
		t.interestTime = date(0, "yyyy-MM-dd HH:mm:ss");
		List<long[]> plan = new ArrayList<long[]>();
		for (Investment i : server.investments) {
			if (i.tender == t) {
				List<long[]> parts = i.schedule();
				for (int k = 0; k < parts.size(); k++) {
					if (plan.size() == k) {
						plan.add(new long[] { 0, 0, parts.get(k)[2] });
					}
					plan.get(k)[0] += parts.get(k)[0];
					plan.get(k)[1] += parts.get(k)[1];
				}
				i.status = Investment.REPAYING;
			}
		}
		for (int k = 0; k < plan.size(); k++) {
			Tender.Period p = new Tender.Period();
			p.id = ++lastId;
			p.peroid = k + 1;
			p.dueDate = date((int) plan.get(k)[2], "yyyy-MM-dd");
			p.principal = plan.get(k)[0];
			p.interest = plan.get(k)[1];
			t.periods.add(p);
		}
		server.move(server.user(t.userName), t.actualAmount, "LOAN", "借款入账");
		t.status = Tender.REPAYING;
		return ApiServer.success();
	}

	Tender tender(String id) {
		for (Tender t : tenders) {
			if (id != null && id.length() > 0 && t.id == (int) Double.parseDouble(id)) {
				return t;
			}
		}
		return null;
	}

	/** A period of the user's own tenders. */
	Tender.Period period(User u, String id) {
		for (Tender t : tenders) {
			for (Tender.Period p : t.periods) {
				if (t.userName.equals(u.userName) && String.valueOf(p.id).equals(id)) {
					return p;
				}
			}
		}
		return null;
	}

	JsonObject invest(Investment i) {
		JsonObject o = new JsonObject();
		o.addProperty("id", i.id);
		o.addProperty("tenderId", String.valueOf(i.tender.id));
		o.addProperty("tenderTitle", i.tender.title);
		o.addProperty("amount", i.amount);
		o.addProperty("rate", i.tender.rate);
		o.addProperty("period", i.tender.period);
		o.addProperty("status", i.status);
		o.addProperty("statusText", i.statusText());
		o.addProperty("applyTime", i.applyTime);
		if (i.tender.interestTime != null) {
			o.addProperty("borrowTime", i.tender.interestTime);
		}
		return o;
	}

	static String date(int days, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}
}
