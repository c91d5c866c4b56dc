/*
 * Stand-in for the app's API server: one investment in a tender (made by investTender, kept in
 * ApiServer.investments). Repayments go to its owner (userName), whoever holds it then, so a
 * debt trade passes it on by changing userName. Amount in fen.
 */
package server;

import java.util.ArrayList;
import java.util.List;

public class Investment {
	public static final int BIDDING = 10, REPAYING = 2, REPAID = 3;
	public int id;
	public Tender tender;
	public String userName;
	public long amount;
	/** 10 while the tender raises money, 2 while it repays, 3 once repaid. */
	public int status = BIDDING;
	public String applyTime;

	public String statusText() {
		return status == BIDDING ? "投标中" : status == REPAYING ? "回款中" : "已结清";
	}

	/** This investment's part of each period of its tender's plan, as Tender.schedule gives it. */
	public List<long[]> schedule() {
		return tender.schedule(amount);
	}

	/** A user's investments, newest first. */
	public static List<Investment> of(ApiServer server, String userName) {
		List<Investment> rs = new ArrayList<Investment>();
		for (Investment i : server.investments) {
			if (i.userName.equals(userName)) {
				rs.add(0, i);
			}
		}
		return rs;
	}
}
