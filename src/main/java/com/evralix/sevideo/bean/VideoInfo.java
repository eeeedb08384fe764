/*
 * Mutable holder for a device video's numeric id, display name and file path, filled through its
 * three setters.
 */
package com.evralix.sevideo.bean;

/**
 * A video found on the device.
 */
public class VideoInfo {
	private int id;
	private String displayName;
	private String path;

	public void setId(int id) {
		this.id = id;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
