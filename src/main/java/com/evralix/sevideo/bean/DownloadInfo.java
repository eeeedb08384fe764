package com.evralix.sevideo.bean;

/**
 * A downloaded video: the URI or path VideoView plays.
 */
public class DownloadInfo {
	/**
	 * Read from the url column of the download table, which may hold null.
	 */
	private String url;

	public DownloadInfo(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
