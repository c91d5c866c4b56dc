/*
 * Bundles one TradeInfo with its related InvestInfo.
 */
package com.e9111.android.domain;

public class TradeInfoResult {
	public TradeInfo tradeInfo;
	public InvestInfo investInfo;
}
