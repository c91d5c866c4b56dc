/*
 * Stand-in for the app's API server: content pages, news, feedback and the two calculators
 * and the app's crash reports. Pages and news come from data.json;
 * feedback and crash reports are kept in memory and listed for the operator by feedbackList and
 * crashReportList, services the app never sends.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import server.ApiServer.Form;

public class ContentServices {
	final ApiServer server;
	final JsonArray feedback = new JsonArray();
	final JsonArray crashReports = new JsonArray();

	public ContentServices(ApiServer server) {
		this.server = server;
		server.service("contentList", this::contentList);
		server.service("contentGet", this::contentGet);
		server.service("feedbackApply", this::feedbackApply);
		server.service("investCalculator", this::investCalculator);
		server.service("zaiquanCalculator", this::zaiquanCalculator);
		server.service("feedbackList", f -> {
			synchronized (feedback) {
				return ApiServer.collection(feedback, f);
			}
		});
		// a report's fields as the app's CrashHttpSender posts them
		server.service("crashReport", f -> {
			synchronized (crashReports) {
				crashReports.add(ApiServer.gson.toJsonTree(f.params));
			}
			return ApiServer.success();
		});
		server.service("crashReportList", f -> {
			synchronized (crashReports) {
				return ApiServer.collection(crashReports, f);
			}
		});
	}

	/** The items of one contentInfoType (News), newest first as in the data file: id, title, pubDate. */
	JsonElement contentList(Form f) {
		JsonArray rows = new JsonArray();
		for (JsonElement e : server.data.getAsJsonArray("contents")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("contentInfoType").getAsString().equals(f.get("contentInfoType"))) {
				JsonObject row = new JsonObject();
				row.add("id", c.get("id"));
				row.add("title", c.get("title"));
				row.add("pubDate", c.get("pubDate"));
				rows.add(row);
			}
		}
		return ApiServer.collection(rows, f);
	}

	/** One item by its id, or the page of a contentInfoType (Service_Agreement, About, ...). */
	JsonElement contentGet(Form f) {
		String id = f.get("id"), type = f.get("contentInfoType");
		for (JsonElement e : server.data.getAsJsonArray("contents")) {
			JsonObject c = e.getAsJsonObject();
			if (id != null ? c.get("id").getAsString().equals(id)
					: c.get("contentInfoType").getAsString().equals(type)) {
				JsonObject rs = ApiServer.success();
				rs.add("title", c.get("title"));
				rs.add("content", c.get("content"));
				rs.add("code", c.get("contentInfoType"));
				return rs;
			}
		}
		return ApiServer.failure("内容不存在");
	}

	JsonElement feedbackApply(Form f) {
		String title = f.get("title"), content = f.get("content");
		if (AccountServices.empty(title) || AccountServices.empty(content)) {
			return ApiServer.failure("标题和内容不能为空");
		}
		JsonObject row = new JsonObject();
		row.addProperty("type", f.get("type"));
		row.addProperty("userName", f.user == null ? null : f.user.userName);
		row.addProperty("title", title);
		row.addProperty("content", content);
		row.addProperty("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		synchronized (feedback) {
			feedback.add(row);
		}
		return ApiServer.success();
	}

	/**
	 * The interest of `amount` fen lent at `rate` % a year for `period` days, as a tender of that
	 * repaymentType pays it (Tender.schedule), and the service fee, serviceRate % of that
	 * interest; both in fen.
	 */
	JsonElement investCalculator(Form f) {
		Tender t = new Tender();
		long amount;
		double serviceRate;
		try {
			amount = Long.parseLong(f.get("amount"));
			t.rate = Double.parseDouble(f.get("rate"));
			t.period = Integer.parseInt(f.get("period"));
			serviceRate = Double.parseDouble(f.get("serviceRate"));
		} catch (RuntimeException e) {
			return ApiServer.failure("请输入正确的金额、利率、期限和服务费率");
		}
		t.repaymentType = String.valueOf(f.get("repaymentType"));
		if (!server.data.getAsJsonObject("repaymentTypes").has(t.repaymentType)) {
			return ApiServer.failure("不支持的还款方式");
		}
		if (amount <= 0 || t.rate <= 0 || t.period <= 0 || serviceRate < 0 || serviceRate > 100) {
			return ApiServer.failure("金额、利率和期限须大于0，服务费率在0到100之间");
		}
		long interest = 0;
		for (long[] part : t.schedule(amount)) {
			interest += part[1];
		}
		JsonObject rs = ApiServer.success();
		rs.addProperty("totalInterest", interest);
		rs.addProperty("serviceFee", Math.round(interest * serviceRate / 100));
		return rs;
	}

	/**
	 * The yearly rate of return (%, two decimals) of buying a debt for tradeAmount that pays
	 * incomeAmount at maturity, `period` days away.
	 */
	JsonElement zaiquanCalculator(Form f) {
		double income, price, days;
		try {
			income = Double.parseDouble(f.get("incomeAmount"));
			price = Double.parseDouble(f.get("tradeAmount"));
			days = Double.parseDouble(f.get("period"));
		} catch (RuntimeException e) {
			return ApiServer.failure("请输入正确的到期收入、转让价格和剩余天数");
		}
		if (price <= 0 || days <= 0) {
			return ApiServer.failure("转让价格和剩余天数须大于0");
		}
		double rate = (income - price) / price * 365 / days * 100;
		JsonObject rs = ApiServer.success();
		rs.addProperty("rate", new BigDecimal(rate).setScale(2, BigDecimal.ROUND_HALF_UP));
		return rs;
	}
}
