/*
 * Holds a video's file path, title and info text; delstate stays false unless assigned directly.
 */
package com.evnotor.camera.bean;

/**
 * 视频
 */
public class Video {
	public String title;
	public String info;
	public String filepath;
	public boolean delstate = false;

	public Video(){

	};
	public Video(String filepath,String title,String info) {
		this.filepath = filepath;
		this.title = title;
		this.info = info;
	}
}
