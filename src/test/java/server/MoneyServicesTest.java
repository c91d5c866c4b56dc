/*
 * Exercises the certification, bank card, deposit, withdrawal and ledger services by handing Form
 * objects straight to ApiServer.answer, with no listener started and the caller set on the form in
 * place of a login. Each test starts from one fresh user of type 1, and later steps rely on
 * earlier ones: certification before binding, a bound card before moving money.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import server.ApiServer.Form;

/** The rules of the money, card and certification services, called as the app's forms would call them. */
public class MoneyServicesTest {
	ApiServer server;
	User u;

	@Before
	public void user() throws Exception {
		server = new ApiServer();
		u = new User();
		u.userName = "wang";
		u.mobileNo = "13700000001";
		u.userType = 1;
		server.addUser(u);
	}

	/**
	 * Builds the form as request decoding would, with a fixed host and u as the caller; kv
	 * alternates names and values.
	 */
	JsonObject call(String service, String... kv) {
		Form f = new Form();
		f.host = "api.site.example:8090";
		f.user = u;
		f.params.put("service", service);
		for (int i = 0; i < kv.length; i += 2) {
			f.params.put(kv[i], kv[i + 1]);
		}
		return (JsonObject) server.answer(f);
	}

	JsonObject ok(String service, String... kv) {
		JsonObject rs = call(service, kv);
		assertTrue(rs.toString(), rs.get("success").getAsBoolean());
		return rs;
	}

	String refused(String service, String... kv) {
		JsonObject rs = call(service, kv);
		assertFalse(rs.get("success").getAsBoolean());
		return rs.get("resultMessage").getAsString();
	}

	String[] certify(String cardId) {
		return new String[] { "realName", "王五", "cardId", cardId, "cardValidity", "20300105", "address", "北京",
				"cardFront", "http://h/img/f.jpg", "cardBack", "http://h/img/b.jpg" };
	}

	String bind(String bankCode, String cardNo) {
		// Every bind made through this helper is expected to be refused; successful binds go
		// through ok directly.
		return refused("bankcardBindApply", "bankCode", bankCode, "bankCardNo", cardNo, "mobileNo", u.mobileNo);
	}

	@Test
	public void certificationIsReviewedOnceAndTheCardFollowsIt() throws Exception {
		assertEquals("你还未实名，请先实名", bind("ICBC", "6222020200112233445"));
		// A 17-digit id fails; the 18-digit one below is accepted and sets realNameAuth to 1.
		assertEquals("身份证号码应该是18位", refused("certifyApply", certify("11010119900101123")));
		ok("certifyApply", certify("110101199001011234"));
		assertEquals(1, u.realNameAuth);
		assertEquals("实名认证已提交，请勿重复提交", refused("certifyApply", certify("110101199001011234")));
		assertEquals("请填写驳回原因", refused("certifyAudit", "userName", "wang", "status", "3"));
		ok("certifyAudit", "userName", "wang", "status", "3", "notPassReasons", "照片模糊");
		JsonObject info = ok("certifyInfo");
		assertEquals("认证驳回", info.get("statusText").getAsString());
		assertEquals("照片模糊", info.get("notPassReasons").getAsString());
		// A rejected certification (status 3) may be submitted again; status 2 then approves it.
		ok("certifyApply", certify("110101199001011234"));
		ok("certifyAudit", "userName", "wang", "status", "2");
		assertEquals(2, ok("certifyInfo").get("status").getAsInt());

		assertEquals("不支持该银行", bind("XYZ", "6222020200112233445"));
		assertEquals("银行卡号应为16至19位数字", bind("ICBC", "6222 0202"));
		// userType 2 requires an account province and city, so the type is switched only for this
		// check and restored before the real bind.
		u.userType = 2;
		assertEquals("请选择开户省市", bind("ICBC", "6222020200112233445"));
		u.userType = 1;
		String bindId = ok("bankcardBindApply", "bankCode", "ICBC", "bankCardNo", "6222020200112233445",
				"mobileNo", u.mobileNo).get("bindId").getAsString();
		// An unknown bindId is refused even with the right code, and that code still works for the
		// verify that follows.
		assertEquals("绑卡申请不存在", refused("bankcardBindVerify", "bindId", "B0", "verifyCode", server.lastCaptcha(u.mobileNo)));
		ok("bankcardBindVerify", "bindId", bindId, "verifyCode", server.lastCaptcha(u.mobileNo));
		assertEquals(1, u.bindCard);
		JsonObject card = ok("bankcardBindList").getAsJsonArray("rows").get(0).getAsJsonObject();
		assertEquals("王五", card.get("realName").getAsString());
		assertEquals("工商银行", card.get("bankName").getAsString());
		assertEquals("你已绑定银行卡", bind("ICBC", "6222020200112233445"));
	}

	@Test
	public void moneyMovesWithinTheLimitsAndTheLedgerIsSearched() throws Exception {
		ok("certifyApply", certify("110101199001011234"));
		// Certification here is only applied for, never audited, and that is enough for the bind
		// to succeed.
		ok("bankcardBindVerify", "bindId", ok("bankcardBindApply", "bankCode", "CMB", "bankCardNo", "6225880112345678",
				"mobileNo", u.mobileNo).get("bindId").getAsString(), "verifyCode", server.lastCaptcha(u.mobileNo));
		ok("deductCaptcha", "amount", "2000000");
		String code = server.lastCaptcha(u.mobileNo);
		assertEquals("超出银行单笔限额", refused("deductApply", "amount", "2000000", "captcha", code));
		// The same code still succeeds below, so neither the over-limit attempt nor a wrong code
		// uses it up.
		assertEquals("验证码错误", refused("deductApply", "amount", "10000", "captcha", code + "1"));
		ok("deductApply", "amount", "10000", "captcha", code);
		assertEquals(10000, u.balance);

		// The fee depends on delay: 9800 costs 200 with delay 1 and 229 with delay 0.
		assertEquals(200, ok("commissionCalculate", "amount", "9800", "delay", "1").get("commission").getAsLong());
		assertEquals(229, ok("commissionCalculate", "amount", "9800", "delay", "0").get("commission").getAsLong());
		ok("withdrawCaptcha", "amount", "9800");
		code = server.lastCaptcha(u.mobileNo);
		// With delay 0 the total 9800 + 229 = 10029 exceeds the 10000 balance; with delay 1, 9800
		// + 200 = 10000 empties it exactly.
		assertEquals("可用余额不足", refused("withdrawApply", "amount", "9800", "delay", "0", "captcha", code));
		ok("withdrawApply", "amount", "9800", "delay", "1", "captcha", code);
		assertEquals(0, u.balance);

		// Rows come newest first: the fee, then the withdrawal, then the deposit; type 1 keeps
		// deposits, type 2 withdrawals with their fee.
		assertEquals("提现手续费 提现 充值", texts(ok("tradeQuery", "start", "1", "limit", "20")));
		assertEquals("充值", texts(ok("tradeQuery", "type", "1")));
		assertEquals("提现手续费 提现", texts(ok("tradeQuery", "type", "2")));
		assertEquals("提现", texts(ok("tradeQuery", "transCode", "WITHDRAW", "startTime", "1970-01-01 00:00:00")));
		assertEquals("提现手续费", texts(ok("tradeQuery", "tenderTitle", "手续费")));
		// All rows were made at test time, so an end time on the first day of 1970 leaves none.
		assertEquals("", texts(ok("tradeQuery", "endTime", "1970-01-01 23:59:59")));
	}

	/**
	 * Joins each row's transCodeText with single spaces; no rows gives an empty string.
	 */
	static String texts(JsonObject rs) {
		StringBuilder sb = new StringBuilder();
		for (Object row : (JsonArray) rs.get("rows")) {
			sb.append(sb.length() == 0 ? "" : " ").append(((JsonObject) row).get("transCodeText").getAsString());
		}
		return sb.toString();
	}
}
