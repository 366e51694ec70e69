/*
 * Stores and reads UserInfo rows in the table named by TB_NAME, using openDB and close inherited
 * from DBFactory. Every method opens the database, runs one query or change, and calls close
 * before it returns, so no method keeps the database open between calls. updateData combines
 * exist, update and create into an insert-or-update keyed on the user id. delete works on the _id
 * column and clear empties the whole table. Write methods print SQLite errors and report failure
 * through their return value instead of throwing.
 */
package com.torveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torveto.entity.UserInfo;

import java.util.ArrayList;

public class DBSina extends DBFactory
{

	public DBSina(Context ctx) {
		super(ctx);
	}

	/**
	 * Reads every row into a new list in the order the query returns them, and an empty table
	 * gives an empty list, not null. Cursor indexes 0 to 8 follow the column order written in the
	 * select, so adding a column to the query means shifting the getters below to match.
	 */
	public ArrayList<UserInfo> getList() {
		ArrayList<UserInfo> lists = new ArrayList<UserInfo>();
		UserInfo empl;
		Cursor cursor;
		SQLiteDatabase db;
		db = openDB();
		cursor = db.rawQuery("select "+UserInfo.ID+","+UserInfo.PASSWORD+","+UserInfo.TOKEN+","+UserInfo.TOKENSECRET+","+UserInfo.USERID+","+UserInfo.USERNAME+","+UserInfo.GENDER+","+UserInfo.DESCRIPTION +","+UserInfo.IMAGEURL+" From " + TB_NAME, null);
		while (cursor.moveToNext()) {
			empl = new UserInfo();
			empl.setId(cursor.getLong(0));
			empl.setPassWord(cursor.getString(1));
			empl.setToken(cursor.getString(2));
			empl.setTokenSecret(cursor.getString(3));
			empl.setUserId(cursor.getString(4));
			empl.setUserName(cursor.getString(5));
			empl.setGender(cursor.getString(6));
			empl.setDescription(cursor.getString(7));
			empl.setProfile_image_url(cursor.getString(8));
			lists.add(empl);
		}
		cursor.close();
		close();
		return lists;
	}

	/**
	 * True when at least one row holds this user id. The id is bound as a query argument rather
	 * than joined into the SQL text.
	 */
	public boolean exist(String UserId) {
		boolean result = false;
		Cursor cursor;
		SQLiteDatabase db;
		db = openDB();
		cursor = db.rawQuery("select " + UserInfo.USERID + " from " + TB_NAME
				+ " where " + UserInfo.USERID + "=?", new String[] { UserId });
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		close();
		return result;
	}
	
	/**
	 * Same check as exist, but it matches on the user name column instead of the user id.
	 */
	public boolean exist_username(String UserName) {
		boolean result = false;
		Cursor cursor;
		SQLiteDatabase db;
		db = openDB();
		cursor = db.rawQuery("select " + UserInfo.USERNAME + " from " + TB_NAME
				+ " where " + UserInfo.USERNAME + "=?", new String[] { UserName });
		if (cursor.getCount() > 0) {
			result = true;
		}
		cursor.close();
		close();
		return result;
	}

	/**
	 * Inserts a new row from every field except the id, which the database assigns. Returns the
	 * new row id from insert, or -1 when insert fails or when an SQLite exception is caught and
	 * printed.
	 */
	public long create(UserInfo empl) {
		long result = -1;
		ContentValues initialValues = new ContentValues();
		initialValues.put(UserInfo.PASSWORD, empl.getPassWord());
		initialValues.put(UserInfo.TOKEN, empl.getToken());
		initialValues.put(UserInfo.TOKENSECRET, empl.getTokenSecret());
		initialValues.put(UserInfo.USERID, empl.getUserId());
		initialValues.put(UserInfo.USERNAME, empl.getUserName());
		initialValues.put(UserInfo.USERID, empl.getUserId());
		initialValues.put(UserInfo.USERNAME, empl.getUserName());
		initialValues.put(UserInfo.GENDER, empl.getGender());
		initialValues.put(UserInfo.DESCRIPTION, empl.getDescription());
		initialValues.put(UserInfo.IMAGEURL, empl.getProfile_image_url());
		SQLiteDatabase database = openDB();
		try {
			result = database.insert(TB_NAME, null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return result;
	}

	/**
	 * Overwrites all stored fields of every row whose user id equals empl's user id. Returns true
	 * only when at least one row changed, so a user id not yet in the table gives false and
	 * inserts nothing.
	 */
	public boolean update(UserInfo empl) {
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put(UserInfo.PASSWORD, empl.getPassWord());
		values.put(UserInfo.TOKEN, empl.getToken());
		values.put(UserInfo.TOKENSECRET, empl.getTokenSecret());
		values.put(UserInfo.USERID, empl.getUserId());
		values.put(UserInfo.USERNAME, empl.getUserName());
		values.put(UserInfo.GENDER, empl.getGender());
		values.put(UserInfo.DESCRIPTION, empl.getDescription());
		values.put(UserInfo.IMAGEURL, empl.getProfile_image_url());
		SQLiteDatabase db = openDB();
		try {
			int i = db.update(TB_NAME, values, UserInfo.USERID + "=?", new String[]{empl.getUserId()});
			if (i > 0) {
				result = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return result;
	}

	/**
	 * Deletes all rows and returns true once execSQL finishes without throwing, even when the
	 * table was already empty.
	 */
	public boolean clear() {
		boolean result = false;
		SQLiteDatabase database = openDB();
		try {
			database.execSQL("delete from "+TB_NAME);
			result = true;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return result;
	}

	public long getCount() {
        long result = 0;
        Cursor cursor;
        SQLiteDatabase db;
        db = openDB();
        cursor = db.rawQuery("select count(*) as ct from "+TB_NAME, null);
        // count(*) always yields exactly one row, so moveToLast lands on it and reads the total.
        if (cursor.moveToLast()) {
            result=cursor.getLong(0);
        }
        cursor.close();
        close();
        return result;
    }
	
	/**
	 * Inserts or updates by user id. For example, an id already stored goes to update and returns
	 * its result, while a new id goes to create and counts as saved when the returned row id is
	 * not -1. The check and the write each open and close the database on their own, so they run
	 * as two separate steps.
	 */
	public boolean updateData(UserInfo userinfo) {
        boolean saved;
        if (exist(userinfo.getUserId())) {
               saved = update(userinfo);
           }else{
               saved = create(userinfo) != -1;
           }
         return saved; 
    }
	
	/**
	 * Deletes by the _id column, not by user id. Returns true whenever execSQL does not throw, so
	 * an id with no matching row still gives true.
	 */
	public boolean delete(long id) {
        boolean result = false;
        SQLiteDatabase db = openDB();
        try{
            db.execSQL("delete from "+TB_NAME+" where _id=?", new String[]{String.valueOf(id)});
            result=true;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally{
            close();
        }
        return result;
    }
}
