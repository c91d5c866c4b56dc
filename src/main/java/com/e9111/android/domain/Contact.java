/*
 * Two Contacts count as equal when they are the same object or their uid strings are equal.
 */
package com.e9111.android.domain;

public class Contact {
	public String uid;
	public String name;
	
	@Override
	public boolean equals(Object o) {
		boolean ret = super.equals(o);
		if(ret)
			return ret;
		else if(o instanceof Contact) {
			return uid.equals(((Contact)o).uid);
		}
		else
			return false;
	}
	
}
