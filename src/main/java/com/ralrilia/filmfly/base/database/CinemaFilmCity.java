/*
 * Keeps a cinema-to-city lookup table in SQLite, written by insert and read by getCityId. insert
 * skips a cinema whose id is already stored, found by scanning the whole table, and otherwise
 * writes the cinema id as the row key beside its city id. getCityId looks a cinema up by that key
 * and returns 0 when nothing matches or the query fails. Each static method opens its own
 * DBOpenHelper and closes it in finally.
 */
package com.ralrilia.filmfly.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilia.filmfly.base.entity.CinemaCity;

/**
 * Maps a cinema id to its city id, with the cinema id stored as the primary key.
 */
public class CinemaFilmCity implements Table {

	public static final String TABLE = "cinema_film_city";
	public static final String CINEMA_ID = "id";
	public static final String CITY_ID = "city_id";

	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE + "(" + CINEMA_ID
				+ " integer primary key autoincrement, " + CITY_ID
				+ " Integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	
	/**
	 * The loop keeps the last row read, but the cinema id is the primary key so at most one row
	 * matches; 0 is the not-found result.
	 */
	public static int getCityId(Context context, int cinemaId) {
		int cityID = 0;
		DBOpenHelper db = null;
		Cursor cursor = null;
		try {
			db = new DBOpenHelper(context);
			cursor = db.querySQL("select * from " + TABLE + " where "+ CINEMA_ID +" = \"" + cinemaId + "\"", null);
			if (cursor.moveToFirst()) {
				do {
					 cityID = cursor.getInt(cursor.getColumnIndex(CITY_ID));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// errors are ignored; the id read so far is returned
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return cityID;
	}


	public static boolean insert(Context context, CinemaCity cinemaCity) {
		if (cinemaCity == null) {
			return false;
		}
		// 如果表中已经存在当前电影城，返回
		if (isSimpleCinemaCity(context, cinemaCity)) {
			return false;
		}
		
		DBOpenHelper db = new DBOpenHelper(context);
		try {
			ContentValues values = new ContentValues();
			// Giving the id explicitly overrides autoincrement, so the row key equals the cinema
			// id.
			values.put(CINEMA_ID, cinemaCity.getCinema_id());
			values.put(CITY_ID, cinemaCity.getCity_id());
			db.getWritableDatabase().insert(TABLE, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
		}
		return true;
	}

	/**
	 * Compares ids as ints over every row; a query error is logged and reads as not present,
	 * letting insert go ahead.
	 */
	private static boolean isSimpleCinemaCity(Context context,
			CinemaCity cinemaCity) {
		DBOpenHelper db = null;
		Cursor cursor = null;
		try {
			db = new DBOpenHelper(context);
			cursor = db.querySQL("select * from " + TABLE, null);
			if (cursor.moveToFirst()) {
				do {
					int cinemaId = cursor.getInt(cursor.getColumnIndex(CINEMA_ID));
					if(cinemaCity.getCinema_id() == cinemaId){
						return true;
					}
					
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return false;
	}

	
}
