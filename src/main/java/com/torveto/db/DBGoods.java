/*
 * Stores Goods records in the Goods SQLite table, grouped by an integer SaveType, and maps them to
 * and from Goods objects. Every method except updateData opens the database with openDB, runs one
 * statement and calls close before it returns. The two reads share selectSql, and the order of its
 * columns fixes the cursor indexes used to fill a Goods. The writes build ContentValues keyed by
 * column name. A row is found either by the pair GoodsID plus SaveType or by its _id key.
 * updateData chains exist with update or create to act as an upsert.
 */
package com.torveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torveto.entity.Goods;
import com.torveto.util.Utility;

import java.util.ArrayList;

public class DBGoods extends DBFactory {
	private static final String TABLE = "Goods";

	public DBGoods(Context context) {
		super(context);

	}

	/**
	 * Column list shared by getGoods and getList, which read the cursor by position. Inserting or
	 * reordering a column here shifts every index they use. The string ends with "from " so the
	 * table name can be appended straight after it.
	 */
	private static String selectSql = "select GoodsId,GoodsName, ShopName, ImageUrl, SaveType,_id,YouHuiICode,GoodsDetail,StartTime,EndTime,fendiancnt,"
			+ "Address,ShopID,totalfendiancnt,GoodsCount,UseTimes,realUseTimes,IssueNumber,AdvertisingImage,GoodsType,goodsbrief,buyurl,newsgoods,taobaoid,goodslable,w,h from ";

	/**
	 * Returns the matching Goods, or a Goods with default field values when no row matches. When
	 * several rows share the GoodsId and SaveType, each pass of the loop overwrites the same
	 * object. The last row read therefore wins, and under the descending order that is the row
	 * with the smallest _id. Exceptions from the query are not caught here.
	 */
	public Goods getGoods(String GoodsID, int SaveType) {
		SQLiteDatabase db = this.openDB();
		Cursor c = db.rawQuery(selectSql + TABLE
				+ " where SaveType=? and GoodsId =? order by _id desc ",
				new String[] { String.valueOf(SaveType), GoodsID });

		Goods empl = new Goods();
		while (c.moveToNext()) {

			empl.goodsid = c.getString(0);
			empl.goodsname = c.getString(1);
			empl.shopName = c.getString(2);
			empl.imageurl = c.getString(3);
			empl.SaveType = c.getInt(4);
			empl._id = c.getLong(5);
			empl.YouHuiICode = c.getString(6);
			empl.detail = c.getString(7);
			empl.starttime = c.getString(8);
			empl.endtime = c.getString(9);
			empl.fendiancnt = c.getInt(10);
			empl.shopID = c.getString(12);
			empl.totalfendiancnt = c.getInt(13);
			empl.GoodsCount = c.getInt(14);
			empl.UseTimes = c.getInt(15);
			empl.realUseTimes = c.getInt(16);
			empl.IssueNumber = c.getInt(17);
			empl.AdvertisingImage = c.getString(18);
			empl.goodstype = c.getInt(19);
			empl.goodsbrief = c.getString(20);
			empl.buyurl = c.getString(21);
			empl.newsgoods = c.getInt(22);
			empl.taobaoid = c.getString(23);
			empl.lable = c.getString(24);
			empl.width = c.getInt(25);
			empl.height = c.getInt(26);
		}

		c.close();
		this.close();
		return empl;
	}

	// get list
	public ArrayList<Goods> getList(int SaveType) {
		// Returns every row of the given SaveType, newest _id first. Any Exception or Throwable is
		// swallowed, so a failure returns the rows collected up to that point, possibly an empty
		// list, but never null.
		ArrayList<Goods> lists = new ArrayList<Goods>();
		Cursor c = null;
		try {
			SQLiteDatabase db = this.openDB();
			c = db.rawQuery(selectSql + TABLE
					+ " where SaveType=? order by _id desc ",
					new String[] { String.valueOf(SaveType) });
			if (c != null)
				while (c.moveToNext()) {
					Goods empl = new Goods();
					empl.goodsid = c.getString(0);
					empl.goodsname = c.getString(1);
					empl.shopName = c.getString(2);
					empl.imageurl = c.getString(3);
					empl.SaveType = c.getInt(4);
					empl._id = c.getLong(5);
					empl.YouHuiICode = c.getString(6);
					empl.detail = c.getString(7);
					empl.starttime = c.getString(8);
					empl.endtime = c.getString(9);
					empl.fendiancnt = c.getInt(10);
					empl.shopID = c.getString(12);
					empl.totalfendiancnt = c.getInt(13);
					empl.GoodsCount = c.getInt(14);
					empl.UseTimes = c.getInt(15);
					empl.realUseTimes = c.getInt(16);
					empl.IssueNumber = c.getInt(17);
					empl.AdvertisingImage = c.getString(18);
					empl.goodstype = c.getInt(19);
					empl.goodsbrief = c.getString(20);
					empl.buyurl = c.getString(21);
					empl.newsgoods = c.getInt(22);
					empl.taobaoid = c.getString(23);
					empl.lable = c.getString(24);
					empl.width = c.getInt(25);
					empl.height = c.getInt(26);
					lists.add(empl);
				}
		} catch (Exception ex) {

		} catch (Throwable t) {

		} finally {
			// Runs on both the success and the failure path. c is still null if openDB or rawQuery
			// threw, hence the null check.
			if (c != null)
				c.close();
			this.close();
		}
		return lists;
	}

	// check the record is exist
	public boolean exist(String GoodsID, int SaveType) {
		// Stays false when no row matches or when the query fails. The Exception branch logs the
		// failure, but any other Throwable is dropped without a trace.
		boolean flag = false;
		Cursor c = null;
		try {
			SQLiteDatabase db = this.openDB();
			c = db
					.rawQuery(
							"select goodsId from Goods where goodsId=? and SaveType=?",
							new String[] { GoodsID,
									String.valueOf(SaveType) });
			// Any count above zero gives true, so duplicate rows for the same goodsId and SaveType
			// still report a single existence.
			if (c.getCount() > 0)
				flag = true;
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "ex" + ex.toString());

		} catch (Throwable t) {

		} finally {
			if (c != null)
				c.close();
			this.close();
		}
		return flag;
	}

	// add
	public long create(Goods empl) {
		// 创建ContentValues对象
		ContentValues cv = new ContentValues();

		// 向该对象中插入键值对，其中键是列名，值是希望插入到这一列的值，值必须和数据库当中的数据类型一致
		cv.put("GoodsID", empl.goodsid);

		// Each key must be a column name of the Goods table. _id is not put here, so the insert
		// does not set it from the object.
		cv.put("GoodsName", empl.goodsname);
		cv.put("shopName", empl.shopName);
		cv.put("ImageUrl", empl.imageurl);
		cv.put("SaveType", empl.SaveType);
		cv.put("YouHuiICode", empl.YouHuiICode);
		cv.put("GoodsDetail", empl.detail);
		cv.put("StartTime", empl.starttime);
		cv.put("EndTime", empl.endtime);
		cv.put("fendiancnt", empl.fendiancnt);
		cv.put("totalfendiancnt", empl.totalfendiancnt);
		cv.put("shopID", empl.shopID);
		cv.put("GoodsCount", empl.GoodsCount);
		cv.put("UseTimes", empl.UseTimes);
		cv.put("realUseTimes", empl.realUseTimes);
		cv.put("IssueNumber", empl.IssueNumber);
		cv.put("AdvertisingImage", empl.AdvertisingImage);
		cv.put("GoodsType", empl.goodstype);
		cv.put("goodsbrief", empl.goodsbrief);
		cv.put("Buyurl", empl.buyurl);
		cv.put("newsgoods", empl.newsgoods);
		cv.put("taobaoid", empl.taobaoid);
		cv.put("goodslable", empl.lable);
		cv.put("w", empl.width);
		cv.put("h", empl.height);

		// Stays -1 when the insert reports failure or throws one of the caught SQL exceptions.
		// Otherwise it holds the row id that insert returns.
		long flag = -1;
		// 创建SQLiteDatabase对象
		SQLiteDatabase database = this.openDB();

		try {
			// 调用SQLiteDatabase对象的insert方法完成插入操作
			flag = database.insert(TABLE, null, cv);

		} catch (SQLiteException ex) {
			Utility.WriteLog(TAG, ex.toString());
			ex.printStackTrace();
		} catch (SQLException ex) {
			Utility.WriteLog(TAG, ex.toString());
			ex.printStackTrace();

		} finally {

			// 关闭SQLiteDatabase对象
			this.close();
		}
		return flag;
	}

	/**
	 * Overwrites every mapped column of the rows whose GoodsID and SaveType equal the object's
	 * own. Returns true when at least one row changed, and false when none matched or the update
	 * threw a caught SQL exception.
	 */
	public boolean update(Goods empl) {

		// 创建ContentValues对象
		ContentValues cv = new ContentValues();

		cv.put("GoodsID", empl.goodsid);

		cv.put("GoodsName", empl.goodsname);
		cv.put("shopName", empl.shopName);
		cv.put("ImageUrl", empl.imageurl);
		cv.put("SaveType", empl.SaveType);
		cv.put("YouHuiICode", empl.YouHuiICode);
		cv.put("GoodsDetail", empl.detail);
		cv.put("StartTime", empl.starttime);
		cv.put("EndTime", empl.endtime);
		cv.put("fendiancnt", empl.fendiancnt);
		cv.put("totalfendiancnt", empl.totalfendiancnt);
		cv.put("shopID", empl.shopID);
		cv.put("GoodsCount", empl.GoodsCount);
		cv.put("UseTimes", empl.UseTimes);
		cv.put("realUseTimes", empl.realUseTimes);
		cv.put("IssueNumber", empl.IssueNumber);
		cv.put("AdvertisingImage", empl.AdvertisingImage);
		cv.put("GoodsType", empl.goodstype);
		cv.put("goodsbrief", empl.goodsbrief);
		cv.put("Buyurl", empl.buyurl);
		cv.put("newsgoods", empl.newsgoods);
		cv.put("taobaoid", empl.taobaoid);
		cv.put("goodslable", empl.lable);
		cv.put("w", empl.width);
		cv.put("h", empl.height);
		int row = 0;
		// 创建SQLiteDatabase对象
		SQLiteDatabase db = this.openDB();
		try {
			// 调用SQLiteDatabase对象的update方法完成修改操作，返回修改个数
			row = db.update(TABLE, cv, "GoodsID=? and SaveType=?",
					new String[] { empl.goodsid,
							String.valueOf(empl.SaveType) });

		} catch (SQLiteException ex) {
			Utility.WriteLog(TAG, ex.toString());
			ex.printStackTrace();

		} catch (SQLException ex) {
			Utility.WriteLog(TAG, ex.toString());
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
	 * Writes only realUseTimes, and when zhuanqu is true it also moves the row to SaveType 4. The
	 * row is looked up by the object's current SaveType. For example, with good.SaveType 1 and
	 * zhuanqu true, the stored row under type 1 becomes type 4, while good itself still holds
	 * SaveType 1 afterwards.
	 */
	public boolean updateTimes(Goods good, boolean zhuanqu) {

		// 创建ContentValues对象
		ContentValues cv = new ContentValues();

		cv.put("realUseTimes", good.realUseTimes);

		if (zhuanqu)
			cv.put("SaveType", 4);

		int row = 0;
		// 创建SQLiteDatabase对象
		SQLiteDatabase db = this.openDB();
		try {
			// 调用SQLiteDatabase对象的update方法完成修改操作，返回修改个数

			row = db.update(TABLE, cv, "GoodsID=? and SaveType=?",
					new String[] { good.goodsid,
							String.valueOf(good.SaveType) });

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

	// delete
	public boolean delete(long mid) {
		// Returns true whenever execSQL does not throw, including when no row had that _id.
		// Returns false only after a caught SQL exception.
		SQLiteDatabase db = this.openDB();
		try {
			db.execSQL("delete from " + TABLE + " where _id=?",
					new String[] { String.valueOf(mid) });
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

	// 删除保存项
	public boolean deleteByGoodsid(String goodsid, int SaveType) {
		// Follows the same result rule as delete, but removes every row with this goodsid and
		// SaveType, duplicates included. The lower-case column names work because SQLite column
		// names are case-insensitive.
		SQLiteDatabase db = this.openDB();
		try {
			db.execSQL("delete from " + TABLE
					+ " where goodsid=? and savetype=?", new String[] {
					goodsid, String.valueOf(SaveType) });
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

	// 清除所有保存项
	public boolean clear(int SaveType) {
		// openDB sits inside the try here, so a caught SQL exception thrown while opening also
		// ends in false.
		try {
			SQLiteDatabase db = this.openDB();
			db.execSQL("delete from " + TABLE + " where SaveType=? ",
					new String[] { String.valueOf(SaveType) });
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

	// 清除_id小于指定值的保存项
	public boolean clear100(int SaveType, long _id) {
		// Deletes the rows of this SaveType whose _id is below the given value. For example, _id
		// 100 removes rows with _id under 100 and keeps rows 100 and up.
		SQLiteDatabase db = this.openDB();
		try {
			db.execSQL("delete from " + TABLE
					+ " where SaveType=? and _id<?", new String[] {
					String.valueOf(SaveType), String.valueOf(_id) });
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
	 * count(*) always yields exactly one row, so moveToLast lands on it and result becomes the
	 * number of rows with this SaveType. Exceptions from the query are not caught here.
	 */
	public long getCount(int SaveType) {
		long result = 0;
		SQLiteDatabase db = this.openDB();
		Cursor c = db.rawQuery("select count(*) as ct from " + TABLE
				+ " where Savetype=?", new String[] { String.valueOf(SaveType) });
		if (c.moveToLast()) {
			result = c.getLong(0);
		}
		c.close();
		this.close();

		return result;
	}

	/**
	 * Updates when exist finds the GoodsID and SaveType pair, and inserts otherwise. The method
	 * returns true no matter what update or create report. The check and the write each open and
	 * close the database on their own.
	 */
	public boolean updateData(Goods good) {

		if (exist(good.goodsid, good.SaveType)) {
			update(good);
		} else {
			create(good);
		}
		return true;

	}
}
