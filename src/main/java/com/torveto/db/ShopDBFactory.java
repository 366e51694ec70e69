/*
 * Creates and upgrades a local SQLite database holding the Shops and ShopsHistory tables, each
 * indexed on BranchID, through Android's SQLiteOpenHelper at schema version 36. The helper calls
 * onCreate for a new database file and onUpgrade when the stored version differs. onUpgrade picks
 * one of three paths by comparing the old and new version numbers. openDB gives callers a readable
 * database or null, and close releases the helper's connection.
 */
package com.torveto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torveto.util.Utility;

public class ShopDBFactory extends SQLiteOpenHelper {

	/**
	 * File name of the database. Changing it makes the helper start a new, empty file.
	 */
	private static final String DataBase_Name = "iqshop.db";
	String TAG ="ShopsDBFactory";

	public ShopDBFactory(Context context) {
		// 36 is the value onUpgrade receives as newVersion. Raising it makes the helper run
		// onUpgrade on devices that hold an older file.
		super(context, DataBase_Name, null, 36);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Utility.WriteLog(TAG, "onDBCreate ver:" + db.getVersion());
		// 创建商家表Shops
		db.execSQL("CREATE TABLE IF NOT EXISTS Shops (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"UserID NVARCHAR(32) not null, " +
				"BranchID NVARCHAR(32) not null, " +
				"BranchName NVARCHAR(256) not null, " +
				"SSID NVARCHAR(256), " +
				"MAC NVARCHAR(256), " +
				"DBM INTEGER, " +
				"DateTime NVARCHAR(64))");
		db.execSQL("create index IF NOT EXISTS Shops_Index_1 on Shops(BranchID);");
		
		
		// 创建商家历史表
		db.execSQL("CREATE TABLE IF NOT EXISTS ShopsHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"UserID NVARCHAR(32) not null, " +
				"BranchID NVARCHAR(32) not null, " +
				"BranchName NVARCHAR(256) not null, " +
				"SSID NVARCHAR(256), " +
				"MAC NVARCHAR(256), " +
				"DBM INTEGER, " +
				"flag INTEGER, "+
				"StartTime NVARCHAR(256), " +
				"EndTime NVARCHAR(256), " +
				"RemindTime NVARCHAR(64))");
		db.execSQL("create index IF NOT EXISTS ShopsHistory_Index_1 on ShopsHistory(BranchID);");
		
		Utility.WriteLog(TAG, "onDBCreate ver:" + db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Utility.WriteLog(TAG, "onDBUpgrade, newver:" + newVersion + "oldver:" + oldVersion);
		// From version 24 or lower the tables come from onCreate. Because every statement uses IF
		// NOT EXISTS, tables that already exist keep their current columns.
		if (newVersion > oldVersion && oldVersion <= 24) {
			// 从版本24及以下升级：直接建表
			Utility.WriteLog(TAG, "Create DB, newver:" + newVersion + "oldver:" + oldVersion);
			onCreate(db);
		} else if (newVersion > oldVersion) {
			Utility.WriteLog(TAG, "Upgrade, newver:" + newVersion + "oldver:" + oldVersion);
			String[] mSql = {
					"CREATE TABLE IF NOT EXISTS Shops (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
							"UserID NVARCHAR(32) not null, " +
							"BranchID NVARCHAR(32) not null, " +
							"BranchName NVARCHAR(256) not null, " +
							"SSID NVARCHAR(256), " +
							"DBM INTEGER, " +
							"MAC NVARCHAR(256), " +
							"DateTime NVARCHAR(64));",
					"create index IF NOT EXISTS Shops_Index_1 on Shops(BranchID);",
					
					"CREATE TABLE IF NOT EXISTS ShopsHistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
							"UserID NVARCHAR(32) not null, " +
							"BranchID NVARCHAR(32) not null, " +
							"BranchName NVARCHAR(256) not null, " +
							"SSID NVARCHAR(256), " +
							"MAC NVARCHAR(256), " +
							"DBM INTEGER, " +
							"flag INTEGER, "+
							"StartTime NVARCHAR(64), " +
							"EndTime NVARCHAR(64), " +
							"RemindTime NVARCHAR(64));",
					"create index IF NOT EXISTS ShopsHistory_Index_1 on ShopsHistory(BranchID);"
			};
			for (int i = 0; i < mSql.length ; i++) {
				try {
					db.execSQL(mSql[i]);
				} catch (Exception ex) {
					Utility.WriteLog(TAG, "update db error:" + ex.toString());
					ex.printStackTrace();
				}
				
			}
		} else {
			// 版本未升高：删表重建
			db.execSQL("DROP TABLE IF EXISTS Shops");
			db.execSQL("DROP TABLE IF EXISTS ShopsHistory");
			onCreate(db);
		}
		Utility.WriteLog(TAG, "onDBUpgrade, ver:" + newVersion);
	}

	/***********************************************************
	 * 打开数据库，返回可读的数据库，失败时返回null
	 * ********************************************************/
	public SQLiteDatabase openDB() {
		SQLiteDatabase db = null;
		try {
			// getReadableDatabase can create or upgrade the file at this point, which triggers
			// onCreate or onUpgrade on first use.
			db = this.getReadableDatabase();
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "open db is failed" + ex.toString());
		}
		// The failure is only logged here, so every caller must check the result for null before
		// using it.
		return db;
	}

	@Override
	public void close() {
		super.close();
	}
}
