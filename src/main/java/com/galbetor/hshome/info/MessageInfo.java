/*
 * Bean for one stored chat record, read back by ChatActivity.showHistory to rebuild ChatMsgEntity
 * rows. Both the direction and the kind are kept as strings.
 */
package com.galbetor.hshome.info;

/**
 * 一条聊天记录：对方ID、姓名、时间、内容、收发标记("true"接收)和类型("0"文字 "1"图片 "2"语音 "3"视频)
 */
public class MessageInfo {
	private int _id;
	private String msgId;//对方ID
	private String msgName;//对方姓名
	private String msgTime;//时间
	/**
	 * For text this is the message itself; for other kinds it holds the same path formats
	 * ChatMsgEntity uses.
	 */
	private String msgContent;//内容或文件路径
	/**
	 * ChatActivity stores "false" for sent messages, and any value other than "true" is shown as
	 * sent.
	 */
	private String msgType;//接收与发送
	/**
	 * Holds the kind code, not an image; it is copied straight into ChatMsgEntity.setIsImage.
	 */
	private String msgImage;//消息类型

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgName() {
		return msgName;
	}

	public void setMsgName(String msgName) {
		this.msgName = msgName;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgImage() {
		return msgImage;
	}

	public void setMsgImage(String msgImage) {
		this.msgImage = msgImage;
	}

	@Override
	public String toString() {
		// msgContent is left out of the printed form.
		return "MessageInfo [_id=" + _id + ", msgId=" + msgId + ", msgName="
				+ msgName + ", msgTime=" + msgTime + ", msgType=" + msgType
				+ ", msgImage=" + msgImage + "]";
	}
}
