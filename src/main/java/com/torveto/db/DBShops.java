/*
 * Stores and looks up rows of the Shops table, each tying a user and branch to a MAC string, an
 * SSID, a timestamp and a DBM signal value. Each method that touches the table opens it through
 * the inherited openDB, runs one query or write, then closes its cursor and calls close, so no
 * connection is kept between calls. getList(String, int) narrows MAC matches with isMacthDbm,
 * which compares stored and measured signal strength within a tolerance. updateData and
 * updateData_del act as upserts: exist decides between update and create, or their _del variants,
 * which blank the MAC and SSID.
 */
package com.torveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torveto.entity.Shops;
import com.torveto.util.Utility;

import java.util.ArrayList;

public class DBShops extends ShopDBFactory {

	public DBShops(Context cx) {
		super(cx);
	}

	/**
	 * Takes the first row of a DateTime-descending scan, so the result is the latest stored
	 * timestamp; an empty table gives the empty string. The Shops object only carries the copied
	 * DateTime.
	 */
	public String getLastDate() {
		String lastDate = "";
		String sql = "select _id,DateTime from Shops order by datetime desc";
		Cursor cursor = openDB().rawQuery(sql, null);
		if (cursor != null && cursor.moveToNext()) {
			Shops empl = new Shops();
			empl._id = cursor.getLong(0);
			empl.DateTime = cursor.getString(1);
			lastDate = empl.DateTime;
		}
		cursor.close();
		close();
		return lastDate;
	}
	
	/**
	 * Reads every row in table order. SSID is always returned empty rather than read from column
	 * 5, and DBM is read as an integer and turned back into text, so a stored -65 comes back as
	 * "-65".
	 */
	public ArrayList<Shops> getList() {
		ArrayList<Shops> lists = new ArrayList<Shops>();
		String sql = "select _id,UserID,BranchID,BranchName,MAC,SSID,DateTime,DBM from Shops";
		Cursor cursor = openDB().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Shops empl = new Shops();
			empl._id = cursor.getLong(0);
			empl.UserID = cursor.getString(1);
			empl.BranchID = cursor.getString(2);
			empl.BranchName = cursor.getString(3);
			empl.MAC = cursor.getString(4);
			empl.SSID = "";
			empl.DateTime = cursor.getString(6);
			empl.DBM = String.valueOf(cursor.getInt(7));
			lists.add(empl);
		}
		cursor.close();
		close();
		return lists;
	}

	/**
	 * Selects rows whose MAC equals Macs and keeps those whose stored DBM is within isMacthDbm's
	 * tolerance of DBMRssi. A failure is logged or dropped, and the rows gathered before it are
	 * still returned after the cursor and database are closed.
	 */
	public ArrayList<Shops> getList(String Macs, int DBMRssi) {
		ArrayList<Shops> lists = new ArrayList<Shops>();
		String sql = "select _id,UserID,BranchID,BranchName,MAC,SSID,DateTime,DBM from Shops Where MAC=?";
		Cursor cursor = null;
		try {
			/* 连接数据库:创建或打开 */
			SQLiteDatabase db = this.openDB();
			cursor = db.rawQuery(sql, new String[] { Macs });
			while (cursor.moveToNext()) {
				if (isMacthDbm(cursor.getInt(7), DBMRssi, cursor.getString(4))) {
					Shops empl = new Shops();
					empl._id = cursor.getLong(0);
					empl.UserID = cursor.getString(1);
					empl.BranchID = cursor.getString(2);
					empl.BranchName = cursor.getString(3);
					empl.MAC = cursor.getString(4);
					empl.SSID = "";
					empl.DateTime = cursor.getString(6);
					empl.DBM = String.valueOf(cursor.getInt(7));
					Utility.WriteLog(TAG, "shop branchname is :"
							+ empl.BranchName + "," + empl.SSID + "," + empl.DBM);
					lists.add(empl);
				}
			}
		} catch (Exception e) {
			Utility.WriteLog(TAG, "get shop list error is:" + e.toString());
		} catch (Throwable e) {
		}
		if (cursor != null)
			cursor.close();
		close();
		return lists;
	}

	// 判断是否在可接受的范围
	boolean isMacthDbm(int rssi1, int rssi2, String Mac) {
		int tempRssi1 = Math.abs(rssi1);
		int tempRssi2 = Math.abs(rssi2);
		boolean flag = false;
		int tempSpace = 0;
		Utility.WriteLog(TAG, "mac:" + Mac + ",dbm:" + tempRssi2);
		if (Mac.length() < 60) {

			tempSpace = 10;
		} else if (Mac.length() < 100) {
			tempSpace = 25;
		} else {
			tempSpace = 40;
		}
		if (tempRssi2 > tempRssi1) {
			if (tempRssi2 - tempRssi1 > tempSpace)
				flag = false;
			else
				flag = true;
		} else {
			if (tempRssi1 - tempRssi2 > tempSpace)
				flag = false;
			else
				flag = true;

		}
		return flag;
	}

	/* Check is exsting Mac and Brnachid */
	public boolean exist(String Mac, String DBM, String BrandID) {
		boolean ret = false;
		// 连接数据库:创建或打开
		SQLiteDatabase db = this.openDB();
		Cursor cursor = db
				.rawQuery(
						"select BranchID from Shops where MAC=?  and DBM=? and BranchID=?",
						new String[] { Mac, DBM, BrandID });
		if (cursor.getCount() > 0)
			ret = true;
		cursor.close();
		close();
		return ret;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails. DBM is parsed before the database is
	 * opened, so a null or non-numeric DBM throws NumberFormatException with nothing written.
	 */
	public long create(Shops empl) {
		long ret = -1;

		ContentValues initalValues = new ContentValues();
		initalValues.put("UserID", empl.UserID);
		initalValues.put("BranchID", empl.BranchID);
		initalValues.put("BranchName", empl.BranchName);
		initalValues.put("MAC", empl.MAC);
		initalValues.put("SSID", empl.SSID);
		initalValues.put("DateTime", empl.DateTime);
		initalValues.put("DBM", Integer.parseInt(empl.DBM));
		// 连接数据库:创建或打开
		SQLiteDatabase db = this.openDB();
		try {
			ret = db.insert(TABLE, null, initalValues);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			this.close();
		}
		return ret;
	}

	/**
	 * Same as create, but MAC and SSID are stored as empty strings whatever empl holds.
	 */
	public long create_del(Shops empl) {
		long ret = -1;

		ContentValues initalValues = new ContentValues();
		initalValues.put("UserID", empl.UserID);
		initalValues.put("BranchID", empl.BranchID);
		initalValues.put("BranchName", empl.BranchName);
		initalValues.put("MAC", "");
		initalValues.put("SSID", "");
		initalValues.put("DateTime", empl.DateTime);
		initalValues.put("DBM", Integer.parseInt(empl.DBM));
		// 连接数据库:创建或打开
		SQLiteDatabase db = this.openDB();
		try {
			ret = db.insert(TABLE, null, initalValues);
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			this.close();
		}
		return ret;
	}

	/**
	 * Matches on empl's own BranchID, MAC and DBM, so the key columns keep their values and only
	 * UserID, BranchName, SSID and DateTime really change. True when a row changed.
	 */
	public boolean update(Shops empl) {
		boolean ret = false;
		ContentValues updatalValues = new ContentValues();
		updatalValues.put("UserID", empl.UserID);
		updatalValues.put("BranchID", empl.BranchID);
		updatalValues.put("BranchName", empl.BranchName);
		updatalValues.put("MAC", empl.MAC);
		updatalValues.put("SSID", empl.SSID);
		updatalValues.put("DateTime", empl.DateTime);
		updatalValues.put("DBM", Integer.parseInt(empl.DBM));
		// 连接数据库:创建或打开
		SQLiteDatabase db = this.openDB();
		try {
			int count = db.update(TABLE, updatalValues,
					"BranchID=? and MAC=? and DBM=?", new String[] {
							empl.BranchID, empl.MAC, empl.DBM });
			ret = count > 0 ? true : false;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			this.close();
		}
		return ret;
	}

	/**
	 * Finds the row by empl's current MAC and DBM, then blanks MAC, SSID and DBM; DBM is written
	 * as text here, not parsed.
	 */
	public boolean update_del(Shops empl) {
		boolean ret = false;
		ContentValues updatalValues = new ContentValues();
		updatalValues.put("UserID", empl.UserID);
		updatalValues.put("BranchID", empl.BranchID);
		updatalValues.put("BranchName", empl.BranchName);
		updatalValues.put("MAC", "");
		updatalValues.put("SSID", "");
		updatalValues.put("DateTime", empl.DateTime);
		updatalValues.put("DBM", "");
		try {
			// 连接数据库:创建或打开
			SQLiteDatabase db = this.openDB();
			int count = db.update(TABLE, updatalValues,
					"BranchID=? and MAC=? and DBM=?", new String[] {
							empl.BranchID, empl.MAC, empl.DBM });
			ret = count > 0 ? true : false;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			this.close();
		}
		return ret;
	}

	public boolean clear() {
		boolean ret = false;
		String sql = "delete from Shops";
		try {
			// 连接数据库:创建或打开
			SQLiteDatabase db = this.openDB();
			db.execSQL(sql);
			ret = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			this.close();
		}
		return ret;
	}

	/**
	 * execSQL gives no row count, so true comes back even when no row matched.
	 */
	public boolean delete(String MAC, String DBM, String BranchID) {
		boolean ret = false;
		String sql = "delete from Shops where MAC=? and DBM=? and BranchID=?";
		try {
			// 连接数据库:创建或打开
			SQLiteDatabase db = this.openDB();
			db.execSQL(sql, new String[] { MAC, DBM, BranchID });
			ret = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			this.close();
		}
		return ret;
	}

	/**
	 * count(*) yields exactly one row, so moveToLast lands on it.
	 */
	public long getCount() {
		long ct = 0;
		String sqlWhere = "select count(*) as ct from Shops ";
		Cursor cursor = this.openDB().rawQuery(sqlWhere, null);
		if (cursor.moveToLast()) {
			ct = cursor.getLong(0);
		}
		cursor.close();
		close();
		return ct;
	}

	/**
	 * exist and the chosen write each open and close the database separately, with no transaction
	 * around them. The result is always true, whatever the write returned.
	 */
	public boolean updateData_del(Shops shops) {
		Utility.WriteLog(TAG, "UPdate shops");
		if (exist(shops.MAC, shops.DBM, shops.BranchID)) {
			update_del(shops);
		} else {
			create_del(shops);
		}
		return true;
	}

	/**
	 * Upsert keyed on MAC, DBM and BranchID; the outcome of update or create is discarded and true
	 * is always returned.
	 */
	public boolean updateData(Shops shops) {
		Utility.WriteLog(TAG, "UPdate shops");
		if (exist(shops.MAC, shops.DBM, shops.BranchID)) {
			update(shops);
		} else {
			create(shops);
		}
		return true;
	}

	private static final String TABLE = "Shops";
}
