/*
 * Stores search filters for a user (sex, age range, province, city, height range, income and
 * degree) as text columns in one SQLite table that also holds uid. insert adds a row, update
 * rewrites rows whose uid matches, selectByUid reads them back, and delete clears the table.
 */
package com.solrelin.duiai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 搜索设置数据库操作类
 *
 */
public class SearchSettingDBHelper extends SQLiteOpenHelper
{
	public static final String TB_NAME = "searchsetting";

	public static final String ID = "_id";
	public static final String SEX = "sex";
	public static final String MINAGE = "minage";
	public static final String MAXAGE = "maxage";
	public static final String PROVINCE = "province";
	public static final String CITY = "city";
	public static final String MINHEIGHT = "minheight";
	public static final String MAXHEIGHT = "maxheight";
	public static final String INCOME = "income";
	public static final String DEGREE = "degree";
	public static final String UID = "uid";

	public SearchSettingDBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory,int version) {
        super(context, name, factory, version);
    }

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Every filter is VARCHAR, so numeric ranges such as minage and maxage are kept as text;
		// cursor indexes follow this order, _id 0 through uid 10.
		String sql = "CREATE TABLE IF NOT EXISTS "+TB_NAME+" ("+ID+" INTEGER PRIMARY KEY,"+SEX+" VARCHAR,"+MINAGE+" VARCHAR,"+MAXAGE+" VARCHAR,"+PROVINCE+" VARCHAR,"+CITY+" VARCHAR,"+MINHEIGHT+" VARCHAR,"+MAXHEIGHT+" VARCHAR,"+INCOME+" VARCHAR,"+DEGREE+" VARCHAR,"+UID+" VARCHAR)";
		db.execSQL(sql);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops the table along with all saved filters.
		String sql = "DROP TABLE IF EXISTS " + TB_NAME;
		db.execSQL(sql);
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
    }
	
	/**
	 * Returns the new row id, or -1 if the insert fails; it does not look for an existing row with
	 * the same uid, so calling it twice leaves two rows for one user.
	 */
	public long insert(String sex, String minage,String maxage,String province,String city,
			            String minheight,String maxheight,String income,String degree,String uid)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(SEX, sex);
		contentValues.put(MINAGE, minage);
		contentValues.put(MAXAGE, maxage);
		contentValues.put(PROVINCE, province);
		contentValues.put(CITY, city);
		contentValues.put(MINHEIGHT, minheight);
		contentValues.put(MAXHEIGHT, maxheight);
		contentValues.put(INCOME, income);
		contentValues.put(DEGREE, degree);
		contentValues.put(UID, uid);
		long ret = db.insert(TB_NAME, null, contentValues);
		return ret;
	}
	
	public void update(String sex, String minage,String maxage,String province,String city,
            String minheight,String maxheight,String income,String degree,String uid)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(SEX, sex);
		contentValues.put(MINAGE, minage);
		contentValues.put(MAXAGE, maxage);
		contentValues.put(PROVINCE, province);
		contentValues.put(CITY, city);
		contentValues.put(MINHEIGHT, minheight);
		contentValues.put(MAXHEIGHT, maxheight);
		contentValues.put(INCOME, income);
		contentValues.put(DEGREE, degree);
		contentValues.put(UID, uid);
		// Matches on uid and writes uid back unchanged; if no row has that uid nothing is stored,
		// so a user's first save has to go through insert.
		db.update(TB_NAME, contentValues, UID+"=?", new String[]{uid});
	}
	
	public void delete()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TB_NAME,null,null);
	}
	
	public Cursor select()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(true, TB_NAME,null,null,null,null,null,null, null);
	}
	public Cursor selectByUid(String uid)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		// The uid is bound as an argument; several rows come back if insert ran more than once for
		// the same uid, since distinct still sees different _id values.
		return db.query(true, TB_NAME,null,UID+"=?",new String[]{uid},null,null,null, null);
	}

}
