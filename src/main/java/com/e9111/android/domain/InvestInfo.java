/*
 * One investment record: amount, interest and period as longs, the tender it belongs to, a numeric
 * status with its display text, and repayment and received figures kept as strings.
 */
package com.e9111.android.domain;

public class InvestInfo {

	 public long amount;
	 public long interest;
	 public String id;
	 public String tenderTitle;
	 public String tenderAmount;
	 public String borrowTime;
	 public int status;
	 public String statusText;
	 public long period;
	 public String investUserName;
	 public String userName;
	 public String tenderId;
	 public String tenderCode;
	 
	 
	 public String rate;
	 public String repaymentTime;
	 public String interestReceived;
	 public String principalReceived;
	 public String servicefeePaid;
	 
}
