/*
 * Stores chat messages in one SQLite table and hands them back as Cursors. onCreate builds the
 * table with an integer primary key and seven text columns. onUpgrade drops and rebuilds it, so
 * any version increase discards every stored message. Each insert, delete and select call fetches
 * the database from the helper itself, so callers need no separate open step, but they must close
 * the Cursors they receive. selectDistrictMessage groups rows by msgtoken to give one latest row
 * per conversation.
 */
package com.solrelin.duiai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserMessageDBHelper extends SQLiteOpenHelper {

	/**
	 * The table and column names are shared by the CREATE statement and every query. Renaming one
	 * here changes both, but an existing database keeps its old columns unless the version passed
	 * to the constructor is raised, which triggers onUpgrade.
	 */
	public final static String TB_NAME = "usermessage";
	public final static String ID = "_id";
	public final static String MSGTOKEN = "msgtoken";
	public final static String CONTENT = "content";
	public final static String FROMUID = "fromuid";
	public final static String TOUID = "touid";
	/**
	 * addtime is stored as VARCHAR, so sorting on it compares text character by character; "10"
	 * sorts before "9".
	 */
	public final static String ADDTIME = "addtime";
	public final static String UINFOJSON = "uinfojson";
	public final static String PICTURE = "picture";

	public UserMessageDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// context, db name, cursor factory, database version
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The _id column is INTEGER PRIMARY KEY, so SQLite fills it with a growing row id when an
		// insert leaves it out. selectDistrictMessage relies on this when it uses max(_id) to find
		// the newest row.
		String sql = "CREATE TABLE IF NOT EXISTS " + TB_NAME + " (" + ID
				+ " INTEGER PRIMARY KEY," + MSGTOKEN + " VARCHAR," + CONTENT
				+ " VARCHAR," + FROMUID + " VARCHAR," + TOUID + " VARCHAR,"
				+ ADDTIME + " VARCHAR," + UINFOJSON + " VARCHAR," + PICTURE
				+ " VARCHAR)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops the table with all its rows before onCreate builds it again, so data does not
		// survive a schema version change.
		db.execSQL("DROP TABLE IF EXISTS " + TB_NAME);
		onCreate(db);
	}

	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

	}

	/**
	 * Returns the row id SQLite assigned, or -1 if the insert failed. A null argument is stored as
	 * NULL in its column.
	 */
	public long insert(String msgtoken, String content, String fromuid,
			String touid, String addtime, String uinfojson, String picture) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(MSGTOKEN, msgtoken);
		cv.put(CONTENT, content);
		cv.put(FROMUID, fromuid);
		cv.put(TOUID, touid);
		cv.put(ADDTIME, addtime);
		cv.put(UINFOJSON, uinfojson);
		cv.put(PICTURE, picture);

		return db.insert(TB_NAME, null, cv);
	}

	public void delete() {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = null;
		String[] whereArgs = null;
		// With a null where clause, every row in the table is removed.
		db.delete(TB_NAME, where, whereArgs);
	}

	/**
	 * Returns every row and column. Because _id is unique, the distinct flag removes nothing, and
	 * with no orderBy the row order is left to SQLite.
	 */
	public Cursor select() {
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = null;
		String selection = null;
		String[] selectionArgs = null;
		boolean distinct = true;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;

		Cursor c = db.query(distinct, TB_NAME, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		return c;
	}

	/**
	 * The inner query keeps the highest _id for each msgtoken among rows where uid is the sender
	 * or the receiver. The outer query then returns those whole rows, newest first. Example: rows
	 * 1 (token A), 2 (token B) and 3 (token A) give row 3, then row 2.
	 */
	public Cursor selectDistrictMessage(String uid) {
		SQLiteDatabase db = this.getReadableDatabase();
		// latest message of each conversation the user takes part in
		String sql = "select * from " + TB_NAME
				+ " where _id in (select max(_id) from " + TB_NAME
				+ " where fromuid=? or touid=? group by msgtoken) order by _id desc";
		// uid is bound twice, once for each placeholder in the inner where clause.
		Cursor c = db.rawQuery(sql, new String[] { uid, uid });
		return c;
	}

	public Cursor selectByAddtime(String addtime) {
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = null;
		// Matches the addtime string exactly; a value written in a different format finds nothing.
		String selection = ADDTIME + "=?";
		String[] selectionArgs = { addtime };
		boolean distinct = true;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		String limit = null;

		Cursor c = db.query(distinct, TB_NAME, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		return c;
	}

	/**
	 * Returns every message of one conversation, sorted by addtime from newest to oldest as text.
	 */
	public Cursor selectByTokenOrderTime(String msgtoken) {
		SQLiteDatabase db = this.getReadableDatabase();
		String[] columns = null;
		String selection = MSGTOKEN + "=?";
		String[] selectionArgs = { msgtoken };
		boolean distinct = true;
		String groupBy = null;
		String having = null;
		String orderBy = " " + ADDTIME + " desc";
		String limit = null;

		Cursor c = db.query(distinct, TB_NAME, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		return c;
	}
}
