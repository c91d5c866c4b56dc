/*
 * Pairs a list of periods as Gson string maps with an untyped TenderBase object.
 */
package com.e9111.android.domain;

import com.google.gson.internal.StringMap;

import java.util.List;

public class TenderFinanceResult {
	public List< StringMap<Object> > periods;
	public Object TenderBase;
}
