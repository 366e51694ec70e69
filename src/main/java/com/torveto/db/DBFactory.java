/*
 * SQLiteOpenHelper for the database file asj.db at schema version 2, and base class for table
 * helpers such as DBBranchUser. onCreate creates seven tables (Goods, BranchUser, Branch, Shop,
 * pushmsg, Point and the user table named by TB_NAME), each with an index on its id column.
 * onUpgrade drops most of these tables and calls onCreate again. openDB returns a handle, or null
 * on failure, and close shuts it, so subclasses open and close around each operation.
 */
package com.torveto.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torveto.entity.UserInfo;
import com.torveto.util.Utility;

public class DBFactory extends SQLiteOpenHelper {

	/**
	 * Table for stored user accounts. onCreate builds its columns from UserInfo constants, while
	 * onUpgrade drops it by the literal name sinausers.
	 */
	public static final String TB_NAME = "sinausers";
	private static final String DataBase_Name = "asj.db";

	/**
	 * Package-private and inherited, so subclasses such as DBBranchUser log under this same tag.
	 */
	String TAG = "DBFactory";

	public DBFactory(Context context) {
		// Version 2: an existing file at a lower version is passed to onUpgrade. A file at a
		// higher version goes to the default onDowngrade, which throws.
		super(context, DataBase_Name, null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// getVersion still reports the old version here, 0 for a new file, because the helper sets
		// the new version only after onCreate returns inside its transaction.
		Utility.WriteLog(TAG, "onDBCreate ver:" + db.getVersion());
		String sql_create_goods = "CREATE TABLE IF NOT EXISTS Goods ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "GoodsID NVARCHAR(32) not null, "
				+ "ShopID NVARCHAR(32), "
				+ "GoodsName NVARCHAR(256) not null, "
				+ "goodsbrief NVARCHAR(256), "
				+ "ShopName NVARCHAR(256), "
				+ "ImageUrl NVARCHAR(256), "
				+ "AdvertisingImage NVARCHAR(256), "
				+ "SaveType INTEGER, "
				+ "fendiancnt INTEGER, "
				+ "GoodsCount INTEGER, "
				+ "GoodsType INTEGER, "
				+ "UseTimes INTEGER, "
				+ "newsgoods INTEGER, "
				+ "realUseTimes INTEGER, "
				+ "IssueNumber INTEGER, "
				+ "totalfendiancnt INTEGER, "

				+ "YouHuiICode NVARCHAR(256), "
				+ "GoodsDetail NVARCHAR(256), "
				+ "Address NVARCHAR(256), "
				+ "Buyurl NVARCHAR(256), "
				+ "taobaoid NVARCHAR(256), "
				+ "goodslable NVARCHAR(256), "
				+ "w INTEGER,h INTEGER, "
				+ "StartTime NVARCHAR(64), "
				+ "EndTime NVARCHAR(64))";
		db.execSQL(sql_create_goods);
		db.execSQL("create index IF NOT EXISTS Goods_Index_1 on Goods(GoodsID);");
		String sql_create_branchuser = "CREATE TABLE IF NOT EXISTS BranchUser ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ShopID NVARCHAR(32) not null, "
				+ "ShopName NVARCHAR(256) not null, "
				+ "ShopDetail NVARCHAR(256), " + "ImageUrl NVARCHAR(256))";
		db.execSQL(sql_create_branchuser);
		// Each table gets a non-unique index on its id column, so lookups such as DBBranchUser's
		// ShopId queries avoid full scans while duplicate ids remain allowed.
		db.execSQL("create index IF NOT EXISTS BranchUser_Index_1 on BranchUser(ShopID);");
		String sql_create_Branch = "CREATE TABLE IF NOT EXISTS Branch ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "BranchID NVARCHAR(32) not null, "
				+ "BranchName NVARCHAR(256) not null, "
				+ "BranchDetail NVARCHAR(256), "
				+ "KefuPhone NVARCHAR(256), "
				+ "Image INTEGER, "
				+ "District NVARCHAR(256), "
				+ "BussDistrict NVARCHAR(256), "
				+ "Lon NVARCHAR(10), "
				+ "Lat NVARCHAR(10), "
				+ "Address NVARCHAR(64))";

		db.execSQL(sql_create_Branch);
		db.execSQL("create index IF NOT EXISTS Branch_Index_1 on Branch(BranchID);");

		String sql_create_shop = "CREATE TABLE IF NOT EXISTS Shop ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ShopID NVARCHAR(32) not null, "
				+ "ShopName NVARCHAR(256) not null, "
				+ "ShopDetail NVARCHAR(256), "
				+ "PointID INTEGER, "
				+ "ImageUrl NVARCHAR(256))";
		db.execSQL(sql_create_shop);
		db.execSQL("create index IF NOT EXISTS Shop_Index_1 on Shop(ShopID);");

		String sql_create_pushmsg = "CREATE TABLE IF NOT EXISTS pushmsg ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "PushID NVARCHAR(32) not null, "
				+ "Ptype INTEGER, "
				+ "url NVARCHAR(256), "
				+ "flag INTEGER, "
				+ "wasread INTEGER, "
				+ "msg NVARCHAR(256) not null, "
				+ "datetime NVARCHAR(256), "
				+ "webuser NVARCHAR(256)" + ")";
		db.execSQL(sql_create_pushmsg);
		db.execSQL("create index IF NOT EXISTS pushmsg_Index_1 on pushmsg(PushID);");
		String sql_create_point = "CREATE TABLE IF NOT EXISTS Point ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "TermID INTEGER not null, "
				+ "Integral INTEGER not null, "
				+ "Termtypeid INTEGER" + ")";
		db.execSQL(sql_create_point);
		db.execSQL("create index IF NOT EXISTS Point_Index_1 on Point(TermID);");
		// Column names come from UserInfo constants. Changing one alters only newly created
		// tables, because IF NOT EXISTS keeps an existing table with its old columns until an
		// upgrade drops it.
		String sql_create_sinausers = "CREATE TABLE IF NOT EXISTS "
				+ TB_NAME
				+ " ("
				+ UserInfo.ID
				+ " integer primary key AUTOINCREMENT,"
				+ UserInfo.USERID
				+ " NVARCHAR(64),"
				+ UserInfo.TOKEN
				+ " NVARCHAR(256),"
				+ UserInfo.TOKENSECRET
				+ " NVARCHAR(256),"
				+ UserInfo.USERNAME
				+ " NVARCHAR(32),"
				+ UserInfo.PASSWORD
				+ " NVARCHAR(32),"
				+ UserInfo.GENDER
				+ " NVARCHAR(8),"
				+ UserInfo.DESCRIPTION
				+ " NVARCHAR(256),"
				+ UserInfo.IMAGEURL + " NVARCHAR(256)" + ")";

		db.execSQL(sql_create_sinausers);
		db.execSQL("create index IF NOT EXISTS  UserInfo_Index_1 on "+TB_NAME+"("+UserInfo.USERID + ");");

		Utility.WriteLog(TAG, "onDBCreate ver:" + db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		Utility.WriteLog(TAG, "onDBUpgrade, newver:" + newVer + "oldver:"
				+ oldVer);
		// The drop list leaves out BranchUser and pushmsg, so their rows survive an upgrade.
		// FirstNode, BussDistrict, District and Project are not created by onCreate, and IF EXISTS
		// keeps dropping them from failing.
		if (newVer > oldVer) {
			db.execSQL("DROP TABLE IF EXISTS Goods");
			db.execSQL("DROP TABLE IF EXISTS Branch");
			db.execSQL("DROP TABLE IF EXISTS Shop");
			db.execSQL("DROP TABLE IF EXISTS Point");
			db.execSQL("DROP TABLE IF EXISTS FirstNode");
			db.execSQL("DROP TABLE IF EXISTS BussDistrict");
			db.execSQL("DROP TABLE IF EXISTS District");
			db.execSQL("DROP TABLE IF EXISTS sinausers");
			db.execSQL("DROP TABLE IF EXISTS Project");
			// Recreates the dropped tables; tables that were kept are skipped by IF NOT EXISTS and
			// keep their existing columns and rows.
			onCreate(db);
		} else {
			db.execSQL("DROP TABLE IF EXISTS Goods");
			db.execSQL("DROP TABLE IF EXISTS Branch");

			db.execSQL("DROP TABLE IF EXISTS Shop");
			db.execSQL("DROP TABLE IF EXISTS Point");
			db.execSQL("DROP TABLE IF EXISTS FirstNode");
			db.execSQL("DROP TABLE IF EXISTS BussDistrict");
			db.execSQL("DROP TABLE IF EXISTS District");
			db.execSQL("DROP TABLE IF EXISTS sinausers");
			db.execSQL("DROP TABLE IF EXISTS Project");

			onCreate(db);
		}
		Utility.WriteLog(TAG, "onDBUpgrade, ver:" + newVer);
	}

	/**
	 * getReadableDatabase normally returns a writable handle and opens read-only only when the
	 * file cannot be opened for writing. The first call also runs onCreate or onUpgrade. Failures
	 * are logged and yield null, which callers must check.
	 */
	public SQLiteDatabase openDB() {
		SQLiteDatabase sd = null;
		try {

			sd = getReadableDatabase();

		} catch (Exception ex) {
			Utility.WriteLog(TAG, "open db is failed" + ex.toString());
		}

		return sd;
	}

	@Override
	public void close() {

		super.close();
	}
}
