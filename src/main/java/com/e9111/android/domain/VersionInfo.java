/*
 * App version record: subject, url, publish time, forceUpdate flag, device type, version code and
 * version name.
 */
package com.e9111.android.domain;

public class VersionInfo {
	public String subject;
	public String url;
	public String pubTime;
	public int forceUpdate;
	public String deviceType;
	public int versionCode;
	public String versionName;
}
