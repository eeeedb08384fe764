/*
 * Contract for a source returning VideoInfo entries, implemented by VideoProvider.
 */
package com.evralix.sevideo.reciver;

import com.evralix.sevideo.bean.VideoInfo;

import java.util.List;

public interface AbstructProvider {
	public List<VideoInfo> getList();
}
