/*
 * Keeps Shopshistory rows that track, per branch and MAC, a StartTime, EndTime, RemindTime and a
 * flag, and offers the queries that move them between stages. create inserts with flag 0;
 * updateEndTime sets EndTime; getMatchList and getNotSignList pick rows whose EndTime is not
 * before StartTime; updateRemindTime and updateFlag mark every row of a branch;
 * getSignedTimeOutList and clearRemindData find or delete flag-1 rows reminded more than three
 * hours ago. Most methods open the database via openDB and call close before returning, so calls
 * do not share a connection.
 */
package com.torveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torveto.entity.ShopsHistory;
import com.torveto.util.Utility;

import java.util.ArrayList;

public class DBShopsHistory extends ShopDBFactory {

	public DBShopsHistory(Context cx) {
		super(cx);
	}


	/**
	 * Reads every row. SSID is always returned empty; StartTime and EndTime pass through
	 * String.valueOf, so a NULL column becomes the text "null" rather than a null reference.
	 */
	public ArrayList<ShopsHistory> getList() {
		ArrayList<ShopsHistory> lists = new ArrayList<ShopsHistory>();
		String sql = "select _id,UserID,BranchID,BranchName,MAC,SSID,RemindTime,DBM,StartTime,EndTime,flag from Shopshistory";
		Cursor cursor = openDB().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			ShopsHistory empl = new ShopsHistory();
			empl._id = cursor.getLong(0);
			empl.UserID = cursor.getString(1);
			empl.BranchID = cursor.getString(2);
			empl.BranchName = cursor.getString(3);
			empl.MAC = cursor.getString(4);
			empl.SSID = "";
			empl.RemindTime = cursor.getString(6);
			empl.DBM = String.valueOf(cursor.getInt(7));
			empl.StartTime = String.valueOf(cursor.getString(8));
			empl.EndTime = String.valueOf(cursor.getString(9));
			empl.flag = cursor.getInt(10);
			lists.add(empl);
		}
		
		cursor.close();
		close();
		return lists;
	}
	/**
	 * Keeps flag-0 rows whose EndTime is at or after StartTime. strftime returns NULL for text it
	 * cannot parse as a time, and a NULL difference fails the >= 0 test, so rows with a missing or
	 * malformed time are left out.
	 */
	public ArrayList<ShopsHistory> getNotSignList() {
		ArrayList<ShopsHistory> lists = new ArrayList<ShopsHistory>();
		String sql = "select _id,UserID,BranchID,BranchName,MAC,SSID,RemindTime,DBM,StartTime,EndTime,flag from Shopshistory where flag=0 and (strftime('%s',endtime) - strftime('%s',starttime)) >= 0";
		Cursor cursor = openDB().rawQuery(sql, null);
		while (cursor.moveToNext()) {
			ShopsHistory empl = new ShopsHistory();
			empl._id = cursor.getLong(0);
			empl.UserID = cursor.getString(1);
			empl.BranchID = cursor.getString(2);
			empl.BranchName = cursor.getString(3);
			empl.MAC = cursor.getString(4);
			empl.SSID = "";
			empl.RemindTime = cursor.getString(6);
			empl.DBM = String.valueOf(cursor.getInt(7));
			empl.StartTime = String.valueOf(cursor.getString(8));
			empl.EndTime = String.valueOf(cursor.getString(9));
			empl.flag = cursor.getInt(10);
			lists.add(empl);
		}
		
		cursor.close();
		close();
		return lists;
	}
	//已经签到但是超过3小时未签离的列表
	public ArrayList<ShopsHistory> getSignedTimeOutList() {
		ArrayList<ShopsHistory> lists = new ArrayList<ShopsHistory>();
		String sql = "select _id,UserID,BranchID,BranchName,MAC,SSID,RemindTime,DBM,StartTime,EndTime,flag,strftime('%s','now','localtime') as time1,strftime('%s',remindtime) as time2 from Shopshistory where flag=1 and (time1-time2) > 3600*3 and remindtime<>''";

		Cursor cursor = null;
		try{
			cursor = openDB().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				ShopsHistory empl = new ShopsHistory();
				empl._id = cursor.getLong(0);
				empl.UserID = cursor.getString(1);
				empl.BranchID = cursor.getString(2);
				empl.BranchName = cursor.getString(3);
				empl.MAC = cursor.getString(4);
				empl.SSID = "";
				empl.RemindTime = cursor.getString(6);
				empl.DBM = String.valueOf(cursor.getInt(7));
				empl.StartTime = String.valueOf(cursor.getString(8));
				empl.EndTime = String.valueOf(cursor.getString(9));
				empl.flag = cursor.getInt(10);
				lists.add(empl);
			}
			
			
			
		}catch(Exception e){
			
		}catch(Throwable e){
			
		}
		// Reached after any swallowed failure as well, so the cursor and database are released and
		// a partial or empty list is returned.
		if (cursor != null)
			cursor.close();
		close();
		
		return lists;
	}
	
	

	/**
	 * Returns every row whose MAC equals Macs, with no signal filtering; on an error it logs and
	 * returns the rows read before it.
	 */
	public ArrayList<ShopsHistory> getList(String Macs, int DBMRssi) {
		ArrayList<ShopsHistory> lists = new ArrayList<ShopsHistory>();
		String sql = "select _id,UserID,BranchID,BranchName,MAC,SSID,RemindTime,DBM,StartTime,EndTime,flag from Shopshistory Where MAC=? ";
		Cursor cursor = null;
		try {
			/* 连接数据库:创建或打开 */
			SQLiteDatabase db = openDB();
			cursor = db.rawQuery(sql, new String[] { Macs });
			while (cursor.moveToNext()) {
				ShopsHistory empl = new ShopsHistory();
				empl._id = cursor.getLong(0);
				empl.UserID = cursor.getString(1);
				empl.BranchID = cursor.getString(2);
				empl.BranchName = cursor.getString(3);
				empl.MAC = cursor.getString(4);
				empl.SSID = "";
				empl.RemindTime = cursor.getString(6);
				empl.DBM = String.valueOf(cursor.getInt(7));
				empl.StartTime = String.valueOf(cursor.getString(8));
				empl.EndTime = String.valueOf(cursor.getString(9));
				empl.flag = cursor.getInt(10);
				lists.add(empl);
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

	// 结束时间不早于开始时间且尚未提醒的记录
	public ArrayList<ShopsHistory> getMatchList() {
		ArrayList<ShopsHistory> lists = new ArrayList<ShopsHistory>();
		String sql = "select _id,UserID,BranchID,BranchName,MAC,SSID,RemindTime,DBM,StartTime,EndTime,flag from Shopshistory Where  strftime('%s',endtime) - strftime('%s',starttime) >= 0 and RemindTime=''";
		Cursor cursor = null;
		try {
			/* 连接数据库:创建或打开 */
			SQLiteDatabase db = openDB();
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				ShopsHistory empl = new ShopsHistory();
				empl._id = cursor.getLong(0);
				empl.UserID = cursor.getString(1);
				empl.BranchID = cursor.getString(2);
				empl.BranchName = cursor.getString(3);
				empl.MAC = cursor.getString(4);
				empl.SSID = "";
				empl.RemindTime = cursor.getString(6);
				empl.DBM = String.valueOf(cursor.getInt(7));
				empl.StartTime = String.valueOf(cursor.getString(8));
				empl.EndTime = String.valueOf(cursor.getString(9));
				empl.flag = cursor.getInt(10);
				lists.add(empl);
			}
		} catch (Exception e) {
			Utility.WriteLog(TAG, "get shop list error is:" + e.toString());
		} catch (Throwable e) {
		}
		if (cursor != null){
			cursor.close();
			close();
		}
			
		return lists;
	}

	//查询是否提醒过
	public ArrayList<ShopsHistory> getWasRemindList(String branchID) {
		ArrayList<ShopsHistory> lists = new ArrayList<ShopsHistory>();
		String sql = "select _id,UserID,BranchID,BranchName,MAC,SSID,RemindTime,DBM,StartTime,EndTime,flag from Shopshistory Where  branchID=? and RemindTime<>''"
;
		Cursor cursor = null;
		try {
			/* 连接数据库:创建或打开 */
			SQLiteDatabase db = openDB();
			cursor = db.rawQuery(sql, new String[] {branchID});
			while (cursor.moveToNext()) {
				ShopsHistory empl = new ShopsHistory();
				empl._id = cursor.getLong(0);
				empl.UserID = cursor.getString(1);
				empl.BranchID = cursor.getString(2);
				empl.BranchName = cursor.getString(3);
				empl.MAC = cursor.getString(4);
				empl.SSID = "";
				empl.RemindTime = cursor.getString(6);
				empl.DBM = String.valueOf(cursor.getInt(7));
				empl.StartTime = String.valueOf(cursor.getString(8));
				empl.EndTime = String.valueOf(cursor.getString(9));
				empl.flag = cursor.getInt(10);
				lists.add(empl);
			}
		} catch (Exception e) {
			Utility.WriteLog(TAG, "get shop list error is:" + e.toString());
		} catch (Throwable e) {
		}
		cursor.close();
		close();
		return lists;
	}
	
	
	
	
	
	
	
	/* Check is exsting Mac and Branchid */
	public boolean exist(String Mac, String DBM, String BrandID) {
		boolean ret = false;
		String sql = "select BranchID from Shopshistory where MAC=?  and DBM=? and BranchID=?";
		// 连接数据库:创建或打开
		SQLiteDatabase db = this.openDB();
		Cursor cursor = db.rawQuery(sql,
				new String[] { Mac, DBM, BrandID });
		if (cursor.getCount() > 0)
			ret = true;
		cursor.close();
		close();
		return ret;
	}

	/**
	 * flag is forced to 0, ignoring empl.flag, so a new row with valid times is what
	 * getNotSignList selects. Returns the row id, or -1 on failure; a null or non-numeric DBM
	 * throws NumberFormatException before the database is opened.
	 */
	public long create(ShopsHistory empl) {
		long ret = -1;

		ContentValues initalValues = new ContentValues();
		initalValues.put("UserID", empl.UserID);
		initalValues.put("BranchID", empl.BranchID);
		initalValues.put("BranchName", empl.BranchName);
		initalValues.put("MAC", empl.MAC);
		initalValues.put("SSID", empl.SSID);
		initalValues.put("RemindTime", empl.RemindTime);
		initalValues.put("StartTime", empl.StartTime);
		initalValues.put("EndTime", empl.EndTime);
		initalValues.put("DBM", Integer.parseInt(empl.DBM));
		initalValues.put("flag", 0);
		
		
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
	 * Sets only EndTime on rows matching branch, MAC and DBM; a parseable time not before
	 * StartTime is what lets a row into getMatchList and getNotSignList. True when a row changed.
	 */
	public boolean updateEndTime(String endtime,String branchId,String mac,String dbm) {
		boolean ret = false;
		ContentValues updatalValues = new ContentValues();
		updatalValues.put("EndTime", endtime);
	
		try {
			// 连接数据库:创建或打开
			SQLiteDatabase db = this.openDB();
			int count = db.update(TABLE, updatalValues,
					"BranchID=? and MAC=?  and DBM=?", new String[] {branchId,mac,dbm});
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
	 * Stamps RemindTime on every row of the branch regardless of MAC or DBM, which drops them from
	 * getMatchList and, with flag 1 and more than three hours passed, exposes them to
	 * getSignedTimeOutList and clearRemindData.
	 */
	public boolean updateRemindTime(String RemindTime,String branchId) {
		boolean ret = false;
		ContentValues updatalValues = new ContentValues();
		updatalValues.put("RemindTime", RemindTime);
	
		// 连接数据库:创建或打开
		SQLiteDatabase db = this.openDB();
		try {
			int count = db.update(TABLE, updatalValues,
					"BranchID=?", new String[] {branchId});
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
	 * Sets flag on all rows of the branch: flag-0 rows feed getNotSignList, flag-1 rows the
	 * timeout query and the purge.
	 */
	public boolean updateFlag(int flag,String branchId) {
		boolean ret = false;
		ContentValues updatalValues = new ContentValues();
		updatalValues.put("flag", flag);
	
		// 连接数据库:创建或打开
		SQLiteDatabase db = this.openDB();
		try {
			int count = db.update(TABLE, updatalValues,
					"BranchID=?", new String[] {branchId});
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
	 * Rewrites every column but flag on the row keyed by empl's BranchID, MAC and DBM, so an
	 * update never resets the flag that create set to 0 or updateFlag changed.
	 */
	public boolean update(ShopsHistory empl) {
		boolean ret = false;
		ContentValues updatalValues = new ContentValues();
		updatalValues.put("UserID", empl.UserID);
		updatalValues.put("BranchID", empl.BranchID);
		updatalValues.put("BranchName", empl.BranchName);
		updatalValues.put("MAC", empl.MAC);
		updatalValues.put("SSID", empl.SSID);
		updatalValues.put("RemindTime", empl.RemindTime);
		updatalValues.put("StartTime", empl.StartTime);
		updatalValues.put("EndTime", empl.EndTime);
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

	//删除已经提醒并且时间在三小时外的记录
	public boolean clearRemindData() {	
		boolean ret = false;
		// Local now and RemindTime are compared in seconds, as in the reminded-rows list: a row goes
		// once more than three hours (3600*3 s) have passed since its reminder.
		String sql = "delete from Shopshistory where (strftime('%s','now','localtime')- strftime('%s',remindtime) ) >3600*3 and remindtime<>'' and flag =1";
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
	 * Empties the table; true means only that execSQL did not throw.
	 */
	public boolean clear() {
		boolean ret = false;
		String sql = "delete from Shopshistory";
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
	 * Arguments come as MAC, BranchID, DBM, unlike DBShops.delete's MAC, DBM, BranchID; the bind
	 * array is reordered to match the SQL's BranchID, MAC, DBM placeholders. True even when no row
	 * matched, as execSQL gives no count.
	 */
	public boolean delete(String MAC, String BranchID,String DBM) {
		boolean ret = false;
		String sql = "delete from Shopshistory where BranchID=? and MAC=? and DBM=?";
		// 连接数据库:创建或打开
		SQLiteDatabase db = this.openDB();
		try {
			db.execSQL(sql, new String[] { BranchID, MAC, DBM });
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
	 * Removes every row of the branch, whatever its MAC, DBM, times or flag.
	 */
	public boolean delete(String BranchID) {
		boolean ret = false;
		String sql = "delete from Shopshistory where BranchID=?";
		try {
			// 连接数据库:创建或打开
			SQLiteDatabase db = this.openDB();
			db.execSQL(sql, new String[] { BranchID});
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
	 * count(*) yields a single row, so moveToLast finds it and ct holds the total number of rows.
	 */
	public long getCount(int SaveType) {
		long ct = 0;
		String sqlWhere = "select count(*) as ct from Shopshistory ";
		Cursor cursor = this.openDB().rawQuery(sqlWhere, null);
		if (cursor.moveToLast()) {
			ct = cursor.getLong(0);
		}
		cursor.close();
		close();
		return ct;
	}

	/**
	 * Unlike DBShops.updateData, this reports the outcome: update's result when a matching MAC,
	 * DBM and BranchID row exists, otherwise true only if create returned a row id rather than -1.
	 */
	public boolean updateData(ShopsHistory shops) {
		Utility.WriteLog(TAG, "UPdate shopshistory");
		if (exist(shops.MAC, shops.DBM, shops.BranchID)) {
			return update(shops);
		} else {
			if (create(shops) > -1) {
				return true;
			}
		}
		return false;
	}

	private static final String TABLE = "Shopshistory";

}
