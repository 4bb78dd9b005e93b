/*
 * Stores and reads chat messages and conversation-list rows in a local SQLite database opened
 * through DBHeple. Chat rows go into a table whose name comes from DSAplication.dbInfo, and list
 * rows go into one shared list table; each method that touches a table first runs that table's
 * create-if-not-exists statement. Most public methods are synchronized: they reassign the shared
 * db field, run one query or write, and most close the database before returning. The prepare
 * methods turn MessageInfo and ListInfo into rows, and the getXFromDB helpers copy the current
 * cursor row back into those objects.
 */
package com.galbetor.hshome.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galbetor.hshome.DSAplication;
import com.galbetor.hshome.info.ListInfo;
import com.galbetor.hshome.info.MessageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBHandler {
	/**
	 * Shared handle that each synchronized method reassigns; createChatTable uses whatever handle
	 * it holds, so the database must be opened before calling it.
	 */
	private SQLiteDatabase db = null;
	private DBHeple mDBHeple = null;
	/**
	 * Projection for chat-table queries; getUserFromDB looks up each of these columns by name.
	 */
	String[] columns = new String[] { DBinfo._ID, DBinfo.MSGID,
			DBinfo.MSGNAME, DBinfo.DATETIME, DBinfo.CONTENT, DBinfo.MSGTYPE,
			DBinfo.ISIMAGE };
	/**
	 * Projection for list-table queries; getListFromDB looks up each of these columns by name.
	 */
	String[] listColumns = new String[] { DBinfo._ID, DBinfo.LISTID,
			DBinfo.LISTNAME, DBinfo.LISTCONTENT, DBinfo.LISTDATE,
			DBinfo.LISTTYPE, DBinfo.LISTCOUNT };

	/**
	 * Only builds the helper; no database is opened until the first method call.
	 */
	public DBHandler(Context mContext) {
		mDBHeple = new DBHeple(mContext);
	}

	/**
	 * 创建聊天记录表
	 * */
	public void createChatTable() {
		// Needs db already open; every caller in this class opens it just before calling this.
		db.execSQL(DSAplication.dbInfo.chatTable());
	}

	/**
	 * 清除消息列表的所有数据
	 * */

	public synchronized void delete() {
		db = mDBHeple.getReadableDatabase();
		// A null where clause deletes every row of the list table but keeps the table itself.
		db.delete(DSAplication.dbInfo.LIST_TABLE, null, null);
		db.close();
	}

	/**
	 * 创建消息列表
	 * */
	public void creatList() {
		// Opens db and leaves it open, so callers can query on the same handle and close it
		// themselves.
		db = mDBHeple.getReadableDatabase();
		db.execSQL(DSAplication.dbInfo.listTable());
		Log.d("img", DSAplication.dbInfo.listTable());
	}

	/**
	 * 创建主界面聊天列表
	 * */
	public synchronized void creatMainList() {
		db = mDBHeple.getReadableDatabase();
		db.execSQL(DSAplication.dbInfo.listTable());
		db.close();
		Log.d("img", DSAplication.dbInfo.listTable());
	}

	/**
	 * Creates the chat table first, so the first message for a new chat table can still be
	 * inserted.
	 */
	public synchronized long insertUser(MessageInfo message) {
		System.out.println(message.toString());
		db = mDBHeple.getReadableDatabase();
		createChatTable();
		ContentValues cv = prepareContenValues(message);
		// MSGNAME is the null-column hack that SQLite needs when the values are empty; the result
		// is the new row id, or -1 on failure.
		long rowId = db.insert(DSAplication.dbInfo.chat_table, DBinfo.MSGNAME,
				cv);
		db.close();
		return rowId;
	}

	/**
	 * Insert-or-update keyed by list id: with no matching row it inserts and returns the new row
	 * id; with a match it calls update and returns -1.
	 */
	public synchronized long insertList(ListInfo listInfo) {
		System.out.println(listInfo.toString());
		long insertFlag = -1;
		creatList();
		Cursor cursor = db.query(DSAplication.dbInfo.LIST_TABLE, listColumns,
				DBinfo.LISTID + "=?",
				new String[] { String.valueOf(listInfo.getListId()) }, null,
				null, null, null);

		if (cursor == null || cursor.getCount() == 0) {

			ContentValues cv = prepareContenValuesList(listInfo);
			insertFlag = db.insert(DSAplication.dbInfo.LIST_TABLE,
					DBinfo.LISTNAME, cv);
			cursor.close();
			db.close();
		} else {
			// SAVE OR UPDATE TABLE
			if (db.isOpen())
				db.close();
			cursor.close();

			// update reopens the database through the helper and replaces db, so the handle closed
			// above is not reused.
			update(listInfo);
		}

		return insertFlag;

	}

	/**
	 * _id is left out, so SQLite's autoincrement assigns it on insert.
	 */
	public ContentValues prepareContenValues(MessageInfo message) {
		ContentValues cv = new ContentValues();
		cv.put(DBinfo.MSGID, message.getMsgId());
		cv.put(DBinfo.CONTENT, message.getMsgContent());
		cv.put(DBinfo.DATETIME, message.getMsgTime());
		cv.put(DBinfo.MSGNAME, message.getMsgName());
		cv.put(DBinfo.MSGTYPE, message.getMsgType());
		cv.put(DBinfo.ISIMAGE, message.getMsgImage());
		return cv;
	}

	public ContentValues prepareContenValuesList(ListInfo listInfo) {
		ContentValues cv = new ContentValues();
		cv.put(DBinfo.LISTID, listInfo.getListId());
		cv.put(DBinfo.LISTCONTENT, listInfo.getListContent());
		cv.put(DBinfo.LISTNAME, listInfo.getListName());
		cv.put(DBinfo.LISTCOUNT, listInfo.getListCount());
		// The listtype column holds the list status; getListFromDB reads it back into
		// setListStatus.
		cv.put(DBinfo.LISTTYPE, listInfo.getListStatus());
		cv.put(DBinfo.LISTDATE, listInfo.getListDate());
		return cv;
	}

	/**
	 * Overwrites every mapped column of all rows whose listid matches and returns how many rows
	 * changed; db stays open afterwards.
	 */
	public synchronized int update(ListInfo listInfo) {
		db = mDBHeple.getReadableDatabase();
		creatList();
		ContentValues cv = prepareContenValuesList(listInfo);
		return db.update(DSAplication.dbInfo.LIST_TABLE, cv,
				DBinfo.LISTID + "=?",
				new String[] { String.valueOf(listInfo.getListId()) });
	}

	/**
	 * The cursor must already sit on a row that contains every column in columns.
	 */
	public void getUserFromDB(MessageInfo message, Cursor cursor) {
		message.set_id(cursor.getInt(cursor.getColumnIndex(DBinfo._ID)));
		message.setMsgId(cursor.getString(cursor.getColumnIndex(DBinfo.MSGID)));
		message.setMsgName(cursor.getString(cursor
				.getColumnIndex(DBinfo.MSGNAME)));
		message.setMsgTime(cursor.getString(cursor
				.getColumnIndex(DBinfo.DATETIME)));
		message.setMsgContent(cursor.getString(cursor
				.getColumnIndex(DBinfo.CONTENT)));
		message.setMsgType(cursor
				.getString(cursor.getColumnIndex(DBinfo.MSGTYPE)));
		message.setMsgImage(cursor
				.getString(cursor.getColumnIndex(DBinfo.ISIMAGE)));
	}

	public void getListFromDB(ListInfo listInfo, Cursor cursor) {
		listInfo.set_id(cursor.getInt(cursor.getColumnIndex(DBinfo._ID)));
		listInfo.setListId(cursor.getString(cursor
				.getColumnIndex(DBinfo.LISTID)));
		listInfo.setListName(cursor.getString(cursor
				.getColumnIndex(DBinfo.LISTNAME)));
		listInfo.setListDate(cursor.getString(cursor
				.getColumnIndex(DBinfo.LISTDATE)));
		listInfo.setListContent(cursor.getString(cursor
				.getColumnIndex(DBinfo.LISTCONTENT)));
		listInfo.setListStatus(cursor.getString(cursor
				.getColumnIndex(DBinfo.LISTTYPE)));
		listInfo.setListCount((cursor.getInt(cursor
				.getColumnIndex(DBinfo.LISTCOUNT))));
	}

	/**
	 * Returns null, not an empty list, when no chat row has this msgid.
	 */
	public synchronized List<MessageInfo> findUserByUserID(String msgId) {
		db = mDBHeple.getReadableDatabase();
		createChatTable();
		List<MessageInfo> info = null;
		Cursor cursor = db.query(DSAplication.dbInfo.chat_table, columns,
				DBinfo.MSGID + "=?", new String[] { String.valueOf(msgId) },
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			info = new ArrayList<MessageInfo>(cursor.getCount());
			while (cursor.moveToNext()) {
				MessageInfo message = new MessageInfo();
				getUserFromDB(message, cursor);
				info.add(message);
			}
		}
		cursor.close();
		db.close();
		System.out.println("数据：" + info);
		return info;
	}

	/**
	 * Returns null, not an empty list, when no list row has this id.
	 */
	public synchronized List<ListInfo> findListByUserID(String msgId) {
		db = mDBHeple.getReadableDatabase();
		creatList();
		List<ListInfo> info = null;
		Cursor cursor = db.query(DSAplication.dbInfo.LIST_TABLE, listColumns,
				DBinfo.LISTID + "=?", new String[] { String.valueOf(msgId) },
				null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			info = new ArrayList<ListInfo>(cursor.getCount());
			while (cursor.moveToNext()) {
				ListInfo listInfo = new ListInfo();
				getListFromDB(listInfo, cursor);
				info.add(listInfo);
			}
		}
		cursor.close();
		db.close();
		System.out.println("数据：" + info);
		return info;
	}

	/**
	 * Reads every row of the chat table, in the order SQLite returns them; null when the table is
	 * empty.
	 */
	public synchronized List<MessageInfo> findAllUser() {
		db = mDBHeple.getReadableDatabase();
		createChatTable();
		List<MessageInfo> list_users = null;
		Cursor cursor = db.query(DSAplication.dbInfo.chat_table, columns,
				null, null, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			list_users = new ArrayList<MessageInfo>(cursor.getCount());
			while (cursor.moveToNext()) {
				MessageInfo user = new MessageInfo();
				getUserFromDB(user, cursor);
				list_users.add(user);
			}
		}
		cursor.close();
		db.close();
		return list_users;
	}

	/**
	 * Reads every list row; null when the list table is empty.
	 */
	public synchronized List<ListInfo> findListAllUser() {
		db = mDBHeple.getReadableDatabase();
		creatList();
		List<ListInfo> list_msg = null;
		Cursor cursor = db.query(DSAplication.dbInfo.LIST_TABLE, listColumns,
				null, null, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			list_msg = new ArrayList<ListInfo>(cursor.getCount());
			while (cursor.moveToNext()) {
				ListInfo info = new ListInfo();
				getListFromDB(info, cursor);
				list_msg.add(info);
			}
		}
		cursor.close();
		db.close();
		return list_msg;
	}

	/**
	 * Deletes only when the list table holds at least one row. It returns -1 for an empty table, 0
	 * when rows exist but none match id, and otherwise the number deleted.
	 */
	public synchronized long deleteListAllUser(String id) {
		long flag = -1;
		db = mDBHeple.getReadableDatabase();
		creatList();
		Cursor cursor = db.query(DSAplication.dbInfo.LIST_TABLE, listColumns,
				null, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			flag = db.delete(DSAplication.dbInfo.LIST_TABLE, DBinfo.LISTID
					+ "=?", new String[] { String.valueOf(id) });
			cursor.close();
			db.close();
			return flag;
		} else {
			cursor.close();
			db.close();
			return flag;
		}

	}

	/**
	 * Loads pages of 10, newest first, then reverses them into oldest-first order. For example,
	 * page 0 gives a limit of 10 and page 2 gives 30, so each call refetches every
	 * earlier page.
	 */
	public synchronized List<MessageInfo> getScrollData(int page, String userid) {
		List<MessageInfo> persons = new ArrayList<MessageInfo>();
		int num = (page + 1) * 10;
		db = mDBHeple.getReadableDatabase();
		createChatTable();
		// Ordering by _id desc takes the newest rows first because _id autoincrements; userid is
		// bound as a parameter, while the integer limit is joined into the text.
		Cursor cursor = db.rawQuery("select * from "
				+ DSAplication.dbInfo.chat_table + " where " + DBinfo.MSGID
				+ "= ? order by " + DBinfo._ID + " desc limit "
				+ num, new String[] { String.valueOf(userid) });
		// Unlike the find methods, this returns an empty list rather than null when nothing
		// matches.
		while (cursor.moveToNext()) {
			MessageInfo user = new MessageInfo();
			getUserFromDB(user, cursor);
			persons.add(user);
		}
		cursor.close();
		db.close();
		Collections.reverse(persons);
		return persons;

	}
}
