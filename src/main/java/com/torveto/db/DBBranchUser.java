/*
 * Reads and writes rows of the BranchUser table through the SQLite helper inherited from
 * DBFactory. Each query method opens the database with openDB, runs one query or statement, and
 * closes the helper before returning, so no connection is held between calls. updateData combines
 * exist with update or create to insert or replace a row keyed by ShopID. Most failures are logged
 * or printed and turned into -1, false or an empty result rather than thrown.
 */
package com.torveto.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.torveto.entity.BranchUser;
import com.torveto.util.Utility;

import java.util.ArrayList;

public class DBBranchUser extends DBFactory {
	private final static String TABLE = "BranchUser";

	public DBBranchUser(Context context) {
		super(context);
	}

	/**
	 * If several rows share this ShopId, the loop overwrites the same object, so the last row in
	 * ShopName order wins. With no match, a BranchUser with default field values is returned
	 * rather than null.
	 */
	public BranchUser getList(String ShopId) {
		SQLiteDatabase sd = this.openDB();

		Cursor cur = sd
				.rawQuery(
						"select ShopID,ShopName, ShopDetail,ImageUrl,_id from BranchUser where  ShopId =? order by ShopName ",
						new String[] { ShopId });
		BranchUser e = new BranchUser();
		while (cur.moveToNext()) {
			e.shopid = cur.getString(0);
			e.shopname = cur.getString(1);
			e.shopdeatil = cur.getString(2);
			e.imageurl = cur.getString(3);
			e._id = cur.getLong(4);
		}
		cur.close();
		this.close();
		return e;

	}

	/**
	 * Any exception during open or query is swallowed, and the rows read so far are returned,
	 * possibly none; finally closes the cursor and the helper in every case.
	 */
	public ArrayList<BranchUser> getList() {
		Cursor cur = null;
		ArrayList<BranchUser> lists = new ArrayList<BranchUser>();
		try {
			SQLiteDatabase sd = this.openDB();
			cur = sd
					.rawQuery(
							"select ShopID,ShopName, ShopDetail,ImageUrl,_id from BranchUser  order by ShopName ",
							null);
			if (cur != null) {
				BranchUser e = null;
				while (cur.moveToNext()) {

					e = new BranchUser();
					e.shopid = cur.getString(0);
					e.shopname = cur.getString(1);
					e.shopdeatil = cur.getString(2);
					e.imageurl = cur.getString(3);
					e._id = cur.getLong(4);
					lists.add(e);

				}
			}
		} catch (Exception ex) {
		} finally {
			if (cur != null)
				cur.close();
			this.close();
		}
		return lists;

	}

	public boolean exist(String ShopId) {
		Cursor cur = null;
		try {
			SQLiteDatabase sd = this.openDB();
			cur = sd.rawQuery("select ShopId from BranchUser where ShopId=? ",
					new String[] { ShopId });
			// Only the row count matters. The return inside try still runs finally, so the cursor
			// and helper are closed. If openDB returned null, the NullPointerException is caught
			// and logged and the result is false.
			if (cur.getCount() > 0)
				return true;
		} catch (Exception ex) {
			Utility.WriteLog(TAG, "ex" + ex.toString());
		} finally {
			if (cur != null)
				cur.close();
			this.close();
		}
		return false;
	}

	public long create(BranchUser e) {
		// -1 is also what SQLiteDatabase.insert returns on failure, so callers see -1 both for
		// caught exceptions and for rejected inserts; _id is left out so AUTOINCREMENT assigns it.
		long res = -1;

		ContentValues v = new ContentValues();
		v.put("ShopID", e.shopid);
		v.put("ShopName", e.shopname);
		v.put("ShopDetail", e.shopdeatil);
		v.put("ImageUrl", e.imageurl);

		SQLiteDatabase sd = this.openDB();
		// Retries openDB with no delay until it returns a non-null handle.
		while (null == sd) {
			sd = this.openDB();
		}

		Utility.WriteLog(TAG, "create" + e.shopid);
		try {
			res = sd.insert(TABLE, null, v);
		} catch (SQLiteException ex) {
			Utility.WriteLog(TAG, "ex:" + ex.toString());
		} catch (SQLException ex) {
			Utility.WriteLog(TAG, "ex:" + ex.toString());
		} finally {
			this.close();
		}
		Utility.WriteLog(TAG, "rowid:" + res);
		return res;
	}

	public boolean update(BranchUser e) {
		boolean res = false;

		ContentValues v = new ContentValues();
		v.put("ShopID", e.shopid);
		v.put("ShopName", e.shopname);
		v.put("ShopDetail", e.shopdeatil);
		v.put("ImageUrl", e.imageurl);

		SQLiteDatabase sd = this.openDB();
		try {
			// Matches on ShopId and writes ShopID back with the same value. Every row with that
			// shop id is updated, and true means at least one row changed.
			int r = sd.update(TABLE, v, "ShopId=? ",
					new String[] { e.shopid });

			if (r > 0)
				res = true;
			else
				res = false;

		} catch (SQLiteException ex) {
			Utility.WriteLog(TAG, "update error is :" + ex.toString());
			ex.printStackTrace();
			return res;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return res;
		} finally {
			this.close();
		}

		return res;

	}

	public boolean delete(long _id) {
		boolean res = false;

		SQLiteDatabase sd = this.openDB();
		try {
			// execSQL reports no affected-row count, so true means only that the statement ran,
			// even when no row had this _id.
			sd.execSQL("delete from BranchUser where _id=?",
					new String[] { String.valueOf(_id) });

			res = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();

			return res;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return res;
		} finally {
			this.close();
		}

		return res;

	}

	public boolean deleteByShopid(String shopID) {
		boolean res = false;

		SQLiteDatabase sd = this.openDB();
		try {
			sd.execSQL("delete from BranchUser where shopid=?",
					new String[] { shopID });

			res = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();

			return res;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return res;
		} finally {
			this.close();
		}

		return res;

	}

	public boolean clear() {

		boolean res = false;

		SQLiteDatabase sd = this.openDB();
		try {
			// Removes every row; the table itself and its AUTOINCREMENT counter remain.
			sd.execSQL("delete from BranchUser");

			res = true;
		} catch (SQLiteException ex) {
			ex.printStackTrace();

			return res;
		} catch (SQLException ex) {
			ex.printStackTrace();
			return res;
		} finally {
			this.close();
		}

		return res;

	}

	public long getCount() {
		SQLiteDatabase sd = this.openDB();
		long ct = 0;

		Cursor c = sd.rawQuery("select count(*) as ct from BranchUser ", null);
		// count(*) yields exactly one row, so moveToLast lands on it; ct stays 0 only if the
		// cursor is empty.
		if (c.moveToLast()) {
			ct = c.getLong(0);

		}
		c.close();
		this.close();
		return ct;
	}

	public boolean updateData(BranchUser e) {
		// exist opens and closes the helper itself, and update or create then reopens it. Their
		// results are dropped, so this returns true even when the write failed.
		if (exist(e.shopid)) {
			update(e);

		} else {
			create(e);
		}
		return true;
	}

}
