/*
 * Holds a paged list: total pages, total rows, and each row as a Gson StringMap.
 */
package com.e9111.android.domain;

import com.google.gson.internal.StringMap;

import java.util.List;

public class CollectionResult {

	public int totalPages;
	public int totalRows;
	public List< StringMap<Object> > rows;
	
}
