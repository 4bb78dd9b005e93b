/*
 * Bean for one row of the conversation list, filled either through the six-argument constructor or
 * through setters. ChatActivity reads a row by partner id and resets its unread count and status
 * when a chat opens.
 */
package com.galbetor.hshome.info;

/**
 * 消息列表(会话列表)的一行：对方ID、姓名、最后一条内容、时间、状态和未读条数
 */
public class ListInfo {
	/**
	 * Row id; it is not set by either constructor and stays 0 until set_id is called.
	 */
	private int _id;
	private String listId;//对方ID
	private String listName;//对方姓名
	private String listContent;//最后一条消息
	private String listDate;//时间
	/**
	 * ChatActivity writes "1" both when a chat is opened and when a message is sent.
	 */
	private String listStatus;//状态
	/**
	 * Set to 0 by ChatActivity when the conversation is opened.
	 */
	private int listCount;//未读条数

	/**
	 * Empty constructor for filling the row field by field through setters.
	 */
	public ListInfo() {
	}

	/**
	 * Sets every field except _id.
	 */
	public ListInfo(String listId, String listName, String listContent,
			String listDate, String listStatus, int listCount) {
		this.listId = listId;
		this.listName = listName;
		this.listContent = listContent;
		this.listDate = listDate;
		this.listStatus = listStatus;
		this.listCount = listCount;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public String getListContent() {
		return listContent;
	}

	public void setListContent(String listContent) {
		this.listContent = listContent;
	}

	public String getListDate() {
		return listDate;
	}

	public void setListDate(String listDate) {
		this.listDate = listDate;
	}

	public String getListStatus() {
		return listStatus;
	}

	public void setListStatus(String listStatus) {
		this.listStatus = listStatus;
	}

	public int getListCount() {
		return listCount;
	}

	public void setListCount(int listCount) {
		this.listCount = listCount;
	}

	@Override
	public String toString() {
		// Prints every field, including _id.
		return "ListInfo [_id=" + _id + ", listId=" + listId + ", listName="
				+ listName + ", listContent=" + listContent + ", listDate="
				+ listDate + ", listStatus=" + listStatus + ", listCount="
				+ listCount + "]";
	}
}
