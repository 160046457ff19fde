/*
 * Holds the three fields of an update answer as UOnlineUpdateUtil builds them; they are set in the
 * constructor and only read afterwards.
 */
package com.bramevia.uuttools.bean;

/**
 * The update server's answer.
 */
public class UUpdateBean {
	private String version;
	private String url;
	private String describe;

	public UUpdateBean(String version, String url, String describe) {
		this.version = version;
		this.url = url;
		this.describe = describe;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String getDescribe() {
		return describe;
	}
}
