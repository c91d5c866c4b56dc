/*
 * Bean holding an IM name, an IM password and a phone number behind plain getters and setters,
 * while the other domain classes expose public fields.
 */
package com.e9111.android.domain;

public class UserInfo {
	private String im_name;
	private String im_upass;
	private String phonenum;
	public String getIm_name() {
		return im_name;
	}
	public void setIm_name(String im_name) {
		this.im_name = im_name;
	}
	public String getIm_upass() {
		return im_upass;
	}
	public void setIm_upass(String im_upass) {
		this.im_upass = im_upass;
	}
	public String getPhonenum() {
		return phonenum;
	}
	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}
}
