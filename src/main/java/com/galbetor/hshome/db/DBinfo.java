/*
 * Holds the table and column names and builds the SQL text that DBHandler runs. The column
 * constants serve both table schemas and DBHandler's projections. The chat table's name is set per
 * instance through the constructor, while the list table's name is fixed. The methods only return
 * SQL strings and execute nothing.
 */
package com.galbetor.hshome.db;

public class DBinfo {
	public static class Table {
		public static final String CREATE_MESSAGE_TABLE = "create table if not exists message_table(_id integer primary key autoincrement,msgid text,msgname text,datetime text,content text,msgtype text,isimage text)";

		/**
		 * Run by DBHeple.onUpgrade; it names the fixed message_table, not the per-instance
		 * chat_table.
		 */
		public static final String DROP_TABLE = "drop table " + MESSAGE_TABLE;
	}

	public static class DB {
		public static final String NAME = "hshome_db";

		public static final int VERSION = 1;
	}

	public static final String _ID = "_id";
	public static final String MSGID = "msgid";
	public static final String MSGCOUNT = "msgcount";
	public static final String MSGNAME = "msgname";
	public static final String MSGSTATUS = "msgstatus";
	public static final String LISTNAME = "listname";
	public static final String LISTID = "listid";
	public static final String LISTCOUNT = "listcount";
	public static final String LISTCONTENT = "listcontent";
	public static final String LISTDATE = "listdate";
	public static final String LISTTYPE = "listtype";
	public static final String DATETIME = "datetime";
	public static final String CONTENT = "content";
	public static final String MSGTYPE = "msgtype";
	public static final String ISIMAGE = "isimage";

	public static final String MESSAGE_TABLE = "message_table";
	public static final String LIST_TABLE = "list_table";

	/**
	 * Table name used by chatTable; DBHandler reads this field directly for chat inserts and
	 * queries.
	 */
	public String chat_table;

	public DBinfo(String id) {
		this.chat_table = id;
	}

	/**
	 * 创建聊天记录数据表
	 * */
	public String chatTable() {
		// "if not exists" lets DBHandler run this before every chat access without failing once
		// the table exists.
		String tableSql = "create table if not exists " + chat_table
				+ "(_id integer primary key autoincrement,msgid text,msgname text,datetime text,content text,msgtype text,isimage text)";
		return tableSql;
	}

	/**
	 * 删除聊天记录数据表
	 * */

	public String deleteChat() {
		String deleteSql = "drop ";
		return deleteSql;
	}

	/**
	 * 创建消息列表
	 * */
	public String listTable() {
		// DBHandler reads columns by name, so this column order need not match listColumns.
		String listSql = "create table if not exists " + LIST_TABLE
				+ "(_id integer primary key autoincrement,listid text,listname text,listcontent text,listcount text,listtype text,listdate text)";
		return listSql;
	}

	public String updateTable(String content, String count, String type,
			String date, String id) {
		String updateSql = "update " + LIST_TABLE + " set listcontent="
				+ content + ",listcount=" + count + ",listdate=" + date
				+ ",listtype=" + type + " where listid=" + id;
		return updateSql;
	}

}
