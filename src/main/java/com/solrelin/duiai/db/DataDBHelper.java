/*
 * SQLite helper for a single table that stores JSON text. Each row has an integer _id and a json
 * column, which is column index 1 in a select() cursor. insert adds a row and select returns every
 * row. The schema is created on first open and dropped and recreated on a version change.
 */
package com.solrelin.duiai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据数据库处理类（城市数据等JSON，第1列为JSON）
 *
 */
public class DataDBHelper extends SQLiteOpenHelper
{
	/**
	 * 定义表名
	 */
	public static final String TB_NAME = "data";

	/**
	 * 定义字段名
	 */
	public static final String ID = "_id";
	public static final String JSON = "json";

	public DataDBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version)
	{
        super(context, name, factory, version);
    }

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// IF NOT EXISTS lets the same statement run again safely from onUpgrade after the drop.
		String sql = "CREATE TABLE IF NOT EXISTS "+TB_NAME+" ("+ID+" INTEGER PRIMARY KEY,"+JSON+" TEXT)";
		db.execSQL(sql);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// An upgrade discards all stored JSON, so callers must insert the data again after a
		// version bump.
		String sql = "DROP TABLE IF EXISTS " + TB_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * 添加数据
	 * 
	 * @param json JSON文本
	 * @return 新插入行的id，失败时返回-1
	 */
	public long insert(String json)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(JSON, json);
		return db.insert(TB_NAME, null, contentValues);
	}

	/**
	 * 获取所有数据
	 * 
	 * @return 所有数据
	 */
	public Cursor select()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// No selection or order clause is given, so all rows come back in whatever order SQLite
		// returns them.
		return db.query(TB_NAME,null,null,null,null,null,null);
	}
}
