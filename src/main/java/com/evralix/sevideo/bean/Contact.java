package com.evralix.sevideo.bean;

/**
 * A number's chosen video: the name shown for it and the id of the downloaded video, as text.
 */
public class Contact {
	private String name;
	private String sId;

	public Contact(String name, String sId) {
		this.name = name;
		this.sId = sId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Text, not int, matching the video_id TEXT column it is read from.
	 */
	public String getsId() {
		return sId;
	}
}
