package com.solrelin.duiai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 聊天TOKEN数据库处理类
 *
 */
public class MessageTokenDBHelper extends SQLiteOpenHelper
{
	/**
	 * 定义表名
	 */
	public static final String TB_NAME = "messagetoken";

	/**
	 * 定义字段名
	 */
	public static final String ID = "_id";
	public static final String UID1 = "uid1";
	public static final String UID2 = "uid2";
	public static final String MSGTOKEN = "msgtoken";

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param name
	 * @param factory
	 * @param version
	 */
	public MessageTokenDBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version)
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
		String sql = "CREATE TABLE IF NOT EXISTS "+TB_NAME+" ("+ID+" INTEGER PRIMARY KEY,"+UID1+" VARCHAR,"+UID2+" VARCHAR,"+MSGTOKEN+" VARCHAR)";
		db.execSQL(sql);
    }

	/**
	 * 数据库版本升级时删除旧表并重建
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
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
	 * 添加聊天TOKEN信息
	 * 
	 * @param uid1 用户id
	 * @param uid2 收到信息的用户id
	 * @param msgtoken 验证码
	 * @return 新插入行的id，失败时返回-1
	 */
	public long insert(String uid1,String uid2,String msgtoken)
	{
		//获得数据库连接
		SQLiteDatabase db = this.getWritableDatabase();
		//实例化ContentValues
		ContentValues contentValues = new ContentValues();
		//添加各种信息
		contentValues.put(UID1, uid1);
		contentValues.put(UID2, uid2);
		contentValues.put(MSGTOKEN, msgtoken);
		//在数据库中插入数据
		long ret = db.insert(TB_NAME, null, contentValues);
		//返回插入结果
		return ret;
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
	 * 获取所有聊天TOKEN信息
	 * 
	 * @return 所有聊天TOKEN信息
	 */
	public Cursor select()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(true, TB_NAME,null,null,null,null,null,null, null);
	}
	
	/**
	 * 获取指定会话的聊天TOKEN信息
	 * 
	 * @param uid1 用户的id
	 * @param uid2 与用户聊天用户的id
	 * @return 聊天TOKEN信息
	 */
	public Cursor selectByUid(String uid1,String uid2)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String str = UID1 + "=? AND " + UID2 +"=?";
		String[] args = {uid1, uid2};
		return db.query(true, TB_NAME,null,str,args,null,null,null,null);
	}

}
