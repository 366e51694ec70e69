/*
 * Persists push messages in the pushmsg table and converts rows to and from pushmsg objects, keyed
 * by the pushid string rather than by _id. Each data method opens the database with openDB, runs
 * one statement and calls close before it returns. updateData combines exist with update or create
 * to upsert a message, and updateWasRead flags a message as read. getCount reports how many
 * messages are still unread. The message list and the latest date are both taken by datetime,
 * newest first.
 */
package com.torveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torveto.entity.Shops;
import com.torveto.entity.pushmsg;
import com.torveto.util.Utility;

import java.util.ArrayList;

public class DBPushMsg extends DBFactory {
	private static final String TABLE = "pushmsg";

	public DBPushMsg(Context context) {
		super(context);

	}

	// 得到最近更新时间
	public String getLastDate() {
		// Returns an empty string when the table has no rows. Otherwise it returns the DateTime of
		// the first row under descending datetime order. A Shops object only carries the two
		// values until DateTime is copied into result.
		String result = "";
		SQLiteDatabase db = this.openDB();
		Cursor c = db
				.rawQuery(
						"select _id,DateTime from "
								+ TABLE
								+ " order by datetime desc", null);
		if (c != null && c.moveToNext()) {
			Shops empl = new Shops();
			empl._id = c.getLong(0);
			empl.DateTime = c.getString(1);
			result = empl.DateTime;
		}
		c.close();
		this.close();
		return result;
	}

	// get list
	public ArrayList<pushmsg> getList() {
		// Returns every message, newest datetime first. The cursor indexes follow the column order
		// in the select, and query exceptions are not caught here.
		ArrayList<pushmsg> lists = new ArrayList<pushmsg>();
		SQLiteDatabase db = this.openDB();
		Cursor c = db
				.rawQuery(
						"select _id,pushid,msg,url,datetime,webuser,flag,ptype,wasread from "
								+ TABLE
								+ " order by datetime desc", null);

		while (c.moveToNext()) {
			pushmsg empl = new pushmsg();
			empl._id = c.getLong(0);
			empl.pushid = c.getString(1);
			empl.msg = c.getString(2);
			empl.url = c.getString(3);
			empl.datetime = c.getString(4);
			empl.webuser = c.getString(5);
			empl.flag = c.getInt(6);
			empl.ptype = c.getInt(7);
			empl.wasRead = c.getInt(8);
			lists.add(empl);
		}
		c.close();
		this.close();

		return lists;
	}

	// check the record is exist
	public boolean exist(String pushid) {
		// True when at least one row has this pushid, and false for none.
		boolean flag = false;
		SQLiteDatabase db = this.openDB();
		Cursor c = db.rawQuery("select pushid from " + TABLE
				+ " where pushID=?", new String[] { pushid });
		if (c.getCount() > 0)
			flag = true;
		c.close();
		this.close();
		return flag;
	}

	// add
	public long create(pushmsg empl) {
		// 创建ContentValues对象
		ContentValues cv = new ContentValues();

		// 向该对象中插入键值对，其中键是列名，值是希望插入到这一列的值，值必须和数据库当中的数据类型一致
		cv.put("pushid", empl.pushid);
		cv.put("msg", empl.msg);
		cv.put("url", empl.url);
		cv.put("webuser", empl.webuser);
		cv.put("flag", empl.flag);
		cv.put("DateTime", empl.datetime);
		cv.put("ptype", empl.ptype);
		cv.put("wasread", empl.wasRead);

		// Stays -1 when the insert fails or throws a caught SQL exception. Otherwise it holds the
		// new row id.
		long flag = -1;
		// 创建SQLiteDatabase对象
		SQLiteDatabase database = this.openDB();

		try {
			// 调用SQLiteDatabase对象的insert方法完成插入操作
			flag = database.insert(TABLE, null, cv);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();

		} finally {

			// 关闭SQLiteDatabase对象
			this.close();
		}
		return flag;
	}

	/**
	 * Rewrites all mapped columns of the rows with this pushid. Returns true when at least one row
	 * changed.
	 */
	public boolean update(pushmsg empl) {

		// 创建ContentValues对象
		ContentValues cv = new ContentValues();

		cv.put("pushid", empl.pushid);
		cv.put("msg", empl.msg);
		cv.put("url", empl.url);
		cv.put("webuser", empl.webuser);
		cv.put("flag", empl.flag);
		cv.put("DateTime", empl.datetime);
		cv.put("ptype", empl.ptype);
		cv.put("wasread", empl.wasRead);

		int row = 0;
		// 创建SQLiteDatabase对象
		SQLiteDatabase db = this.openDB();
		try {
			// 调用SQLiteDatabase对象的update方法完成修改操作，返回修改个数
			row = db.update(TABLE, cv, "pushID=? ",
					new String[] { empl.pushid });

		} catch (SQLiteException ex) {
			ex.printStackTrace();

		} catch (SQLException ex) {
			ex.printStackTrace();

		} finally {

			// 关闭SQLiteDatabase对象
			this.close();
		}
		if (row > 0)
			return true;
		else
			return false;
	}

	/**
	 * Sets wasread to 1 on the rows with this message's pushid and leaves every other column
	 * alone. This drops those rows from the unread total that getCount reports.
	 */
	public boolean updateWasRead(pushmsg empl) {
		// 创建ContentValues对象
		ContentValues cv = new ContentValues();

		cv.put("wasread", 1);

		int row = 0;
		// 创建SQLiteDatabase对象
		SQLiteDatabase db = this.openDB();
		try {
			// 调用SQLiteDatabase对象的update方法完成修改操作，返回修改个数
			row = db.update(TABLE, cv, "pushID=? ",
					new String[] { empl.pushid });

		} catch (SQLiteException ex) {
			ex.printStackTrace();

		} catch (SQLException ex) {
			ex.printStackTrace();

		} finally {

			// 关闭SQLiteDatabase对象
			this.close();
		}
		if (row > 0)
			return true;
		else
			return false;
	}

	// 清除所有保存项
	public boolean clear() {
		// Deletes every message. Returns true unless a caught SQL exception occurs.
		try {
			SQLiteDatabase db = this.openDB();
			db.execSQL("delete from " + TABLE);
			return true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();

		} finally {

			// 关闭SQLiteDatabase对象
			this.close();
		}

		return false;
	}

	/**
	 * Counts unread messages, meaning those with wasread 0. count(*) gives one row, so moveToLast
	 * reaches it. Any exception is logged, and result is returned, still 0 unless the count had
	 * already been read.
	 */
	public long getCount() {
		long result = 0;
		try {
			SQLiteDatabase db = this.openDB();

			Cursor c = db.rawQuery("select count(*) as ct from " + TABLE
					+ " where wasread=?", new String[] { "0" });

			if (c.moveToLast()) {
				result = c.getLong(0);
			}
			c.close();
			this.close();

		} catch (Exception ex) {
			Utility.WriteLog(TAG, "getcount exception" + ex.toString());

		}

		return result;
	}

	/**
	 * Upserts by pushid after writing a fixed log line. It returns true no matter what update or
	 * create report.
	 */
	public boolean updateData(pushmsg empl) {

		Utility.WriteLog(TAG, "UPdate shops");
		if (exist(empl.pushid)) {
			update(empl);
		} else {
			create(empl);
		}
		return true;

	}
}
