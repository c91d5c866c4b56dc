/*
 * Stand-in for the app's API server: one tender (a loan a user applied for, which investors fund
 * once the operator approves it), kept in memory by TenderServices. Amounts are in fen, rate in
 * percent a year, period in days. The public fields are what tenderList and tenderInfo answer.
 */
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tender {
	public static final int REVIEW = 10, OPEN = 30, FULL = 32, REPAYING = 34, REPAID = 40;
	public int id;
	public String userName;
	public String title;
	public long amount;
	public long actualAmount;
	public long minLentAmount;
	public double rate;
	public int period;
	public String type;
	public String repaymentType;
	public String repaymentTypeText;
	public String guaranteeTypeText;
	public String purposeText;
	public String contactNumber;
	public String carrierId;
	public String carrierName;
	public int status = REVIEW;
	public String applyTime;
	public String expireTime;
	public String interestTime;
	/** Added by the operator: {id, title, content (HTML), images[{title, image (a file of /img/)}]}. */
	transient final List<JsonObject> materials = new CopyOnWriteArrayList<JsonObject>();
	/** The repayment plan, made when the loan is released. */
	transient final List<Period> periods = new CopyOnWriteArrayList<Period>();

	/** One period of the plan; status 0 due, 2 paid. */
	public static class Period {
		public int id;
		public int peroid;
		public String dueDate;
		public long principal;
		public long interest;
		public int status;
	}

	public String statusText() {
		switch (status) {
		case REVIEW:
			return "审核中";
		case OPEN:
			return "投标中";
		case FULL:
			return "满标待放款";
		case REPAYING:
			return "还款中";
		default:
			return "已还清";
		}
	}

	/**
	 * The periods of a principal lent on this tender, as {principal, interest, days from the
	 * interest date to the due date}. Repayment type "2" pays interest every 30 days and the
	 * principal with the last period; "1" pays all at the end. Interest counts days of a 365-day year.
	 */
	public List<long[]> schedule(long principal) {
		List<long[]> rs = new ArrayList<long[]>();
		int step = "2".equals(repaymentType) ? 30 : period;
		for (int day = 0; day < period; day += step) {
			int days = Math.min(step, period - day);
			long interest = Math.round(principal * rate / 100 * days / 365);
			rs.add(new long[] { day + days >= period ? principal : 0, interest, day + days });
		}
		return rs;
	}

	JsonObject json() {
		JsonObject o = ApiServer.gson.toJsonTree(this).getAsJsonObject();
		o.addProperty("statusText", statusText());
		for (Period p : periods) {
			if (p.status == 0) {
				o.addProperty("repaymentTime", p.dueDate);
				break;
			}
		}
		return o;
	}
}
