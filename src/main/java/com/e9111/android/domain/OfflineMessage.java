/*
 * Plain Serializable bean for one chat or system message, so a whole message can travel as an
 * Intent extra; it holds values only, and readers must apply the flag codes noted beside the
 * fields.
 */
package com.e9111.android.domain;

import java.io.Serializable;

/**
 * One IM or system message. Gson fills it from the conversation list, so owner, with, subject and
 * startTime keep the JSON names.
 */
public class OfflineMessage implements Serializable {
	/**
	 * A fixed serial version keeps serialized messages readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String body;
	private String owner;
	private String with;
	private String subject;
	private String type;
	// 1 = read
	private int readFlag;
	// yyyy-MM-dd HH:mm:ss
	private String startTime;
	/**
	 * Epoch milliseconds; LoginImRequest sets this and startTime from the same instant, so for
	 * messages it builds both describe one moment in two forms.
	 */
	private long sendtime;
	private int msgsource;
	// 0 = sent, 1 = failed
	private int status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getWith() {
		return with;
	}

	public void setWith(String with) {
		this.with = with;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getReadFlag() {
		return readFlag;
	}

	public void setReadFlag(int readFlag) {
		this.readFlag = readFlag;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public long getSendtime() {
		return sendtime;
	}

	public void setSendtime(long sendtime) {
		this.sendtime = sendtime;
	}

	public void setMsgsource(int msgsource) {
		this.msgsource = msgsource;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
