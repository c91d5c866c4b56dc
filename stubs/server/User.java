/*
 * Stand-in for the app's API server: one registered user, kept in memory. The public fields are
 * what getCustomer answers (read by the app's CustomerInfo); amounts are in fen.
 */
package server;

public class User {
	public String id;
	public String userName;
	public String mobileNo;
	public String carrierName;
	public int userType;
	/** 1 = 普通, else VIP */
	public int grade = 1;
	public long balance;
	public long freeze;
	public long available;
	/** 0 none, 1 in review, 2 passed, 3 rejected */
	public int realNameAuth;
	public int bindCard;
	transient String password;
	transient String agent;
}
