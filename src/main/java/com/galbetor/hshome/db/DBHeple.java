/*
 * SQLiteOpenHelper that opens the database named in DBinfo.DB at its version. onCreate only prints
 * the chat-table SQL, so tables come from DBHandler's create-if-not-exists calls; onUpgrade drops
 * message_table.
 */
package com.galbetor.hshome.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galbetor.hshome.DSAplication;

public class DBHeple extends SQLiteOpenHelper {

	public DBHeple(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public DBHeple(Context context) {
		super(context, DBinfo.DB.NAME, null, DBinfo.DB.VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println(DSAplication.dbInfo.chatTable());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DBinfo.Table.DROP_TABLE);
	}

}
