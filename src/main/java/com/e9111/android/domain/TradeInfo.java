/*
 * Trade record between a buyer and a seller: both parties' ids and names, amounts, time fields
 * kept as strings, a numeric status with its display text, and the investId and tenderId it refers
 * to.
 */
package com.e9111.android.domain;

public class TradeInfo {

	public String id;
	public String code;
	
	public String buyerId;
	public String buyerName;
	public String sellerId;
	public String sellerName;
	public String amount;
	public String expirationIncome;
	public String receiveTime;
	public String createTime;
	public String receiveDays;
	public int status ;
	public String statusText;
	public String tradeTime;
	public long tradeAmount;
	public String title;
	
	public String expireTime;
	public int isConfer;
	
	public String comments;

	public String investId;
	public String tenderId;
	
}
