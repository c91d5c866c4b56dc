/*
 * Maps response field names to data types and holds the SMS receiver shared by screens that
 * implement this interface. valueOfType looks a name up in the six name arrays below and falls
 * back to TXT, so putting a field name into one array is what changes how that field is typed.
 */
package com.e9111.android.activity;

import com.e9111.android.util.SMSBroadcastReceiver;

public interface Constant {

	public enum DATA_TYPE {
		MONEY, DAY, DATE, TXT, INT, DOUBLE, PERCENT;

		/**
		 * Walks index i over all arrays in step and returns the first match, checking at each i
		 * MONEY, DAY, DATE, INT, DOUBLE, then PERCENT. A name found in no array, or null, gives
		 * TXT. Example: "rate" is PERCENT_TYPE[0], so it matches at i = 0 and returns PERCENT.
		 */
		public static DATA_TYPE valueOfType(String fieldName) {
			DATA_TYPE rs = TXT;
			// The bound of 50 caps every array: entries past index 49 are never checked, and
			// MONEY_TYPE, the longest, has 40.
			for (int i = 0; i < 50; i++) {
				if (i < MONEY_TYPE.length) {
					if (MONEY_TYPE[i].equals(fieldName)) {
						rs = MONEY;
						break;
					}
				}
				if (i < DAY_TYPE.length) {
					if (DAY_TYPE[i].equals(fieldName)) {
						rs = DAY;
						break;
					}
				}
				if (i < DATE_TYPE.length) {
					if (DATE_TYPE[i].equals(fieldName)) {
						rs = DATE;
						break;
					}
				}
				if (i < INT_TYPE.length) {
					if (INT_TYPE[i].equals(fieldName)) {
						rs = INT;
						break;
					}
				}
				if (i < DOUBLE_TYPE.length) {
					if (DOUBLE_TYPE[i].equals(fieldName)) {
						rs = DOUBLE;
						break;
					}
				}
				if (i < PERCENT_TYPE.length) {
					if (PERCENT_TYPE[i].equals(fieldName)) {
						rs = PERCENT;
						break;
					}
				}
			}
			return rs;
		}
	}

	public static final String[] MONEY_TYPE = new String[] { "amount",
			"principal", "handleAmount", "balance", "freeze", "available",
			"investTotal", "commission", "lastIncome", "investUnreceived",
			"financeTotal", "financeUnrepay","singleLimit","dayLimit","totalAmount2","tenderAmount","interest","interestReceived",
			"minLentAmount","totalInvestAmount","principalReceived","servicefeePaid","tradeAmount","serviceFee","dayMillionIncome",
			"totalAmount","expectIncomeCurrent","expectIncomeCash","expectIncomeCurrent","expectIncome","validBalance","expectIncomeCash","actualAmount",
			"tamount","sy","shouyi","totalInterest","serviceFee","expirationIncome","ktTotal" };
	public static final String[] DAY_TYPE = new String[] { "period",
			"interestDay" };
	public static final String[] DATE_TYPE = new String[] { "dueDate", "receiveTime", "borrowTime", "repaymentTime", 
		"borrowTime", "repaymentTime", "applyTime", "dueDate", "expireTime",
		"tradeTime", "createTime","interestTime" };
	public static final String[] INT_TYPE = new String[] { "id","tradeId","tenderId","investId" };
	public static final String[] DOUBLE_TYPE = new String[] { };
	public static final String[] PERCENT_TYPE = new String[] { "rate", "yearRate","tradeRate"  };
	
	/**
	 * Interface fields are implicitly static and final, so this single receiver object is shared
	 * by all implementers; BaseActivity adds and removes its listeners on it.
	 */
	public static final SMSBroadcastReceiver mSMSBroadcastReceiver = new SMSBroadcastReceiver();

}
