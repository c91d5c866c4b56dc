/*
 * Holds one piece of content as title, content text and code strings.
 */
package com.e9111.android.domain;

public class ContentInfo {
	
	public String title;
	public String content;
	public String code;
	
}
