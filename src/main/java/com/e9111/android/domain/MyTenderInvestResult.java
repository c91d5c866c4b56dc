/*
 * Pairs a list of periods as Gson string maps with an untyped invest object.
 */
package com.e9111.android.domain;

import com.google.gson.internal.StringMap;

import java.util.List;

public class MyTenderInvestResult {
	public List< StringMap<Object> > periods;
	public Object invest;
}
