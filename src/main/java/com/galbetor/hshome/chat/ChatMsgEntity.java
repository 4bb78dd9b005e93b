/*
 * Holds one message shown in the chat list, built by ChatActivity from live messages or stored
 * MessageInfo rows. The accessors only store and return values, and toString prints every field.
 */
package com.galbetor.hshome.chat;

/**
 * 聊天界面的一条消息。isImage: "0"文字, "1"图片(image为路径), "2"语音(text为"路径--秒数"),
 * "3"视频(text为"视频路径:缩略图路径")；msgType为true时是收到的消息，显示在左边。
 */
public class ChatMsgEntity {
	private String name;//姓名
	private String date;//时间 yyyy-MM-dd hh:mm:ss
	private String text;//内容
	/**
	 * Defaults to received, so an entity whose type is never set is drawn on the left.
	 */
	private boolean msgType = true;//true接收 false发送
	private String isImage = "0";//消息类型
	/**
	 * ChatActivity sets this to the same string as text for every message kind.
	 */
	private String image;//图片路径

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public String getIsImage() {
		return isImage;
	}

	public void setIsImage(String isImage) {
		this.isImage = isImage;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	@Override
	public String toString() {
		return "ChatMsgEntity [name=" + name + ", date=" + date + ", text="
				+ text + ", msgType=" + msgType + ", isImage=" + isImage
				+ ", image=" + image + "]";
	}
}
