/*
 * Customer account record parsed from GetCustomerReq replies and shared between fragments under
 * the application tag "customer".
 */
package com.e9111.android.domain;

/* 投资人 借款人*/
public class CustomerInfo {

	public String id;
	public String userName;
	
	public String mail;
	public int grade;
	public int freeze;
	
	public int balance;
	public int available;
	
	public String investTotal;
	public String investUnreceived;
	
	public String financeTotal;
	public String financeUnrepay;
	/**
	 * 0 unverified, 1 under review, 2 verified, 3 rejected, as AccountSettingFragment labels it.
	 */
	public int realNameAuth;
	public int bindCard;
	
	public String carrierName;
	public String headPicture;
	public int userType;
	public String status;
	
	public String mobileNo;
}
