package com.solrelin.duiai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用户信息数据库处理类
 *
 */
public class UserDBHelper extends SQLiteOpenHelper
{
	/**
	 * 定义表名
	 */
	public static final String TB_NAME = "user";

	/**
	 * 定义字段名
	 */
	public static final String ID = "_id";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String ACCESSKEY = "accesskey";
	public static final String UID = "uid";
	public static final String SEX = "sex";
	public static final String AVATAR = "avatar";
	public static final String DATAJO = "datajo";
	public static final String MSGTIME = "msgtime";

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param name
	 * @param factory
	 * @param version
	 */
	public UserDBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version)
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
		String sql = "CREATE TABLE IF NOT EXISTS "+TB_NAME+" ("+ID+" INTEGER PRIMARY KEY,"+USERNAME+" VARCHAR,"+PASSWORD+" VARCHAR,"+ACCESSKEY+" VARCHAR,"+UID+" VARCHAR,"+SEX+" VARCHAR,"+AVATAR+" VARCHAR,"+DATAJO+" VARCHAR,"+MSGTIME+" VARCHAR)";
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
	 * 添加用户信息
	 * 
	 * @param username 用户名
	 * @param password 密码
	 * @param accesskey 验证码
	 * @param uid 用户id
	 * @param sex 用户性别
	 * @param avatar 用户头像
	 * @param datajo 包含用户信息的JSON对象
	 * @param msgtime 信息修改时间
	 * @return 新插入行的id，失败时返回-1
	 */
	public long insert(String username, String password, String accesskey, String uid, String sex, String avatar, String datajo, String msgtime)
	{
		//获得数据库连接
		SQLiteDatabase db = this.getWritableDatabase();
		//实例化ContentValues
		ContentValues contentValues = new ContentValues();
		//添加各种信息
		contentValues.put(USERNAME, username);
		contentValues.put(PASSWORD, password);
		contentValues.put(ACCESSKEY, accesskey);
		contentValues.put(UID, uid);
		contentValues.put(SEX, sex);
		contentValues.put(AVATAR, avatar);
		contentValues.put(DATAJO, datajo);
		contentValues.put(MSGTIME, msgtime);
		//在数据库中插入数据
		long ret = db.insert(TB_NAME, null, contentValues);
		//返回插入结果
		return ret;
	}

	
	/**
	 * 删除指定用户信息
	 * 
	 * @param username 指定用户的用户名
	 */
	public void delete(String username)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TB_NAME,USERNAME+"=?",new String[] {username});
	}
	
	/**
	 * 删除所有用户信息
	 */
	public void delete()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TB_NAME,null,null);
	}
	
	/**
	 * 更新用户信息
	 * 
	 * @param username 用户名
	 * @param password 密码
	 * @param accesskey 验证码
	 * @param uid 用户id
	 * @param sex 用户性别
	 * @param avatar 用户头像
	 * @param msgtime 信息修改时间
	 */
	public void update(String username, String password, String accesskey, String uid, String sex, String avatar, String msgtime)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(USERNAME, username);contentValues.put(PASSWORD, password);contentValues.put(ACCESSKEY, accesskey);
		contentValues.put(UID, uid);contentValues.put(SEX, sex);contentValues.put(AVATAR, avatar);contentValues.put(MSGTIME, msgtime);
		db.update(TB_NAME, contentValues, USERNAME+"=?", new String[]{username});
	}
	/**
	 * 更新密码
	 * 
	 * @param uid 用户id
	 * @param password 密码
	 */
	public void updatePassword(String uid,String password)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(PASSWORD, password);
		db.update(TB_NAME, contentValues, UID+"=?", new String[]{uid});
	}
	/**
	 * 更新信息修改时间
	 * 
	 * @param uid 用户id
	 * @param msgtime 信息修改时间
	 */
	public void updateMsgtime(String uid,String msgtime)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(MSGTIME, msgtime);
		db.update(TB_NAME, contentValues, UID+"=?", new String[]{uid});
	}
	/**
	 * 根据指定id更新用户头像
	 * 
	 * @param uid 用户id
	 * @param avatar 头像地址
	 */
	public void updateAvatar(String uid,String avatar)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(AVATAR, avatar);
		db.update(TB_NAME, contentValues, UID+"=?", new String[]{uid});
	}
	/**
	 * 根据指定id更新datajo
	 * 
	 * @param uid 用户id
	 * @param datajo 用户信息Json数据
	 */
	public void updateDatajo(String uid,String datajo)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(DATAJO, datajo);
		db.update(TB_NAME, contentValues, UID+"=?", new String[]{uid});
	}
	/**
	 * 获取所有用户信息
	 * 
	 * @return 所有用户信息
	 */
	public Cursor select()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(true, TB_NAME,null,null,null,null,null,null, null);
	}
	
	/**
	 * 获取指定用户名的用户信息
	 * 
	 * @param username 用户名
	 * @return 用户信息
	 */
	public Cursor selectByUsername(String username)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(true, TB_NAME,null,USERNAME+"=?",new String[]{username},null,null,null, null);
	}
	
	/**
	 * 获取指定密码的用户信息
	 * 
	 * @param password 密码
	 * @return 用户信息
	 */
	public Cursor selectByPassword(String password)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(true, TB_NAME,null,PASSWORD+"=?",new String[]{password},null,null,null, null);
	}
	
	/**
	 * 获取指定用户名和密码的用户信息
	 * 
	 * @param username 用户名
	 * @param password 密码
	 * @return 用户信息
	 */
	public Cursor selectByUsernamePassword(String username,String password)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String str = PASSWORD + "=? AND " + USERNAME +"=?";
		String[] args = {password, username};
		return db.query(true, TB_NAME,null,str,args,null,null,null,null);
	}

}
