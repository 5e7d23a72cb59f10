/*
 * Mutable string key and value; the no-argument constructor sets both to empty strings.
 */
package com.branezo.inky_secure;

public class NameValuePair {
	public String key;
	public String value;

	public NameValuePair() {
		key = "";
		value = "";
	}

	public NameValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
