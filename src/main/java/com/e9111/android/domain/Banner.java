/*
 * Plain holder of one banner's image, link, comments, thumbnail and title strings.
 */
package com.e9111.android.domain;

public class Banner {
	public String 	image;
	public String 	link;
	public String comments;
	
	public String thumbnail;
	public String title;
}
