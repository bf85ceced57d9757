/*
 * Keeps notification preferences in a one-table SQLite database: three on/off strings plus start
 * and end times, all stored as text. Readers go by column position, so SystemNoticeService takes
 * row 0 of select() and reads indexes 1 to 5 in the order onCreate declares.
 */
package com.solrelin.duiai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 提醒信息数据库处理类
 *
 */
public class RemindDBHelper extends SQLiteOpenHelper
{
	/**
	 * 定义表名
	 */
	public static final String TB_NAME = "remind";

	/**
	 * 定义字段名
	 */
	public static final String ID = "_id";
	public static final String MESSAGE = "message";
	public static final String FEED = "feed";
	public static final String FAVORITES = "favorites";
	public static final String MINTIME = "mintime";
	public static final String MAXTIME = "maxtime";

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param name
	 * @param factory
	 * @param version
	 */
	public RemindDBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version)
	{
        super(context, name, factory, version);
    }

	/**
	 * 创建数据库表
	 * 
	 * @param db
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Column order fixes the cursor indexes: _id 0, message 1, feed 2, favorites 3, mintime 4,
		// maxtime 5; changing it shifts every reader.
		String sql = "CREATE TABLE IF NOT EXISTS "+TB_NAME+" ("+ID+" INTEGER PRIMARY KEY,"+MESSAGE+" VARCHAR,"+FEED+" VARCHAR,"+FAVORITES+" VARCHAR,"+MINTIME+" VARCHAR,"+MAXTIME+" VARCHAR)";
		db.execSQL(sql);
    }

	/**
	 * 数据库版本升级时删除旧表并重建
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops the table, so stored preferences are lost and the table comes
		// back empty.
		String sql = "DROP TABLE IF EXISTS " + TB_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * 打开数据库时调用
	 * 
	 * @param db
	 */
	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
    }

	/**
	 * 添加提醒设置
	 * 
	 * @param message 是否接收私信提醒
	 * @param feed 是否接收动态提醒
	 * @param favorites 是否接收收藏提醒
	 * @param mintime 开始提醒时间
	 * @param maxtime 结束提醒时间
	 * @return 新插入行的id，失败时返回-1
	 */
	public long insert(String message, String feed, String favorites, String mintime, String maxtime)
	{
		//获得数据库连接
		SQLiteDatabase db = this.getWritableDatabase();
		//实例化ContentValues
		ContentValues contentValues = new ContentValues();
		//添加各种信息
		contentValues.put(MESSAGE, message);
		contentValues.put(FEED, feed);
		contentValues.put(FAVORITES, favorites);
		contentValues.put(MINTIME, mintime);
		contentValues.put(MAXTIME, maxtime);
		//在数据库中插入数据
		long ret = db.insert(TB_NAME, null, contentValues);
		//返回插入结果
		return ret;
	}
	
	/**
	 * No where clause: every row gets these values, and on an empty table nothing is written, so
	 * insert must run first.
	 */
	public void update(String message, String feed, String favorites, String mintime, String maxtime)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(MESSAGE, message);
		contentValues.put(FEED, feed);
		contentValues.put(FAVORITES, favorites);
		contentValues.put(MINTIME, mintime);
		contentValues.put(MAXTIME, maxtime);
		db.update(TB_NAME,contentValues,null,null);
	}
	
	/**
	 * 删除记录
	 */
	public void delete()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TB_NAME,null,null);
	}
	
	/**
	 * 获取所有提醒设置
	 * 
	 * @return 所有提醒设置
	 */
	public Cursor select()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// The distinct flag keeps every row because each has its own _id; callers take the first
		// row.
		return db.query(true, TB_NAME,null,null,null,null,null,null, null);
	}
}
