/*
 * SQLite helper for the database file googleiap.db at version 1, holding one table, iap_orders,
 * with one row per order. Rows are added from a googleiapOrderListEntity, removed by order id and
 * read back as a Cursor, each time on the SQLiteDatabase that the caller passes in.
 */
package com.dorvito.armedheroes.google;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// the local store of Google Play orders that the pay server has not yet answered
public class googleDBManager extends SQLiteOpenHelper {

	public googleDBManager(Context context) {
		super(context, "googleiap.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id numbers the rows; the column name iap_orgin is used as written here by both add and
		// the other statements.
		db.execSQL("CREATE TABLE iap_orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "iap_order TEXT, iap_sign TEXT, iap_time TEXT, iap_orgin TEXT)");
	}

	/**
	 * The version passed to the constructor is fixed at 1, so SQLite never calls this.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void add(SQLiteDatabase db, googleiapOrderListEntity order) {
		// Values are bound rather than pasted in, so quotes in the purchase JSON can't break the
		// statement; a null field is stored as NULL.
		db.execSQL("INSERT INTO iap_orders (iap_order, iap_sign, iap_time, iap_orgin) VALUES (?, ?, ?, ?)",
				new Object[] {order.getorder(), order.getsign(), order.getiaptime(), order.getorigin()});
	}

	public void delete(SQLiteDatabase db, String order) {
		// Removes all rows with this order id; an id with no row changes nothing.
		db.execSQL("DELETE FROM iap_orders WHERE iap_order = ?", new Object[] {order});
	}

	public Cursor queryOrderList(SQLiteDatabase db) {
		// Returns every column of every row; the caller owns the Cursor and must close it.
		return db.rawQuery("SELECT * FROM iap_orders", null);
	}
}
