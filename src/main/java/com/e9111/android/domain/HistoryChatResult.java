/*
 * One page of chat history entries as Gson string maps, with start, limit and an end flag.
 */
package com.e9111.android.domain;

import com.google.gson.internal.StringMap;

import java.util.List;

public class HistoryChatResult {
	public boolean end;
	public List<StringMap<String>> entities;
	public int limit;
	public int start;
}
