/*
 * Keeps a short list of recently chosen cities in SQLite, newest first by auto-increment id.
 * insert moves an already stored city to the front by deleting its old row and inserting a new
 * one, then trims the table to the newest LIMIT_NUMBER rows. find returns only the newest
 * LIMIT_NUMBER - 2 of them, or null when none are read. Each static method opens and closes its
 * own DBOpenHelper.
 */
package com.ralrilia.filmfly.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralrilia.filmfly.main.entity.City;

import java.util.ArrayList;
import java.util.List;

/**
 * 电影城表
 */
public class CityTable implements Table{
	
	public static final String TABLE = "cinema_city";
	public static final String COLUMN_ID = "id";
	public static final String NAME = "name";
	public static final String CITY_ID = "city_id";
	/**
	 * Cap on stored rows; find reads two fewer than this.
	 */
	public static final int LIMIT_NUMBER = 4;
	
	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE + "(" + COLUMN_ID
				+ " integer primary key autoincrement, " + CITY_ID
				+ " integer, " + NAME + " text "  + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public static List<City> find(Context context) {
		List<City> cities = new ArrayList<City>();
		
		DBOpenHelper db = null;
		Cursor cursor = null;
		try {
			db = new DBOpenHelper(context);
			// With LIMIT_NUMBER 4 this reads the 2 highest ids, the two most recently inserted
			// cities.
			cursor = db.querySQL("select * from " + TABLE + " order by " + COLUMN_ID +" desc limit " + (LIMIT_NUMBER -2) +" ", null);
			if (cursor.moveToFirst()) {
				do {
					String cityName = cursor.getString(cursor.getColumnIndex(NAME));
					int cityID = cursor.getInt(cursor.getColumnIndex(CITY_ID));
					
					City cinemaCity = new City();
					cinemaCity.setId(String.valueOf(cityID));
					cinemaCity.setName(cityName);
					cities.add(cinemaCity);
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
		// Null, not an empty list, signals an empty table or a failed query.
		if (cities.size() > 0) {
			return cities;
		}
		return null;
	}

	public static boolean insert(Context context, City cinemaCity) {
		if (cinemaCity == null) {
			return false;
		}
		// 如果表中已经存在当前搜索项，则删掉，添加到最前面
		if (isSimpleCinemaCity(context, cinemaCity)) {
			// Presence is checked by name, while delete removes every row with the same city id.
			delete(context, cinemaCity);
		}
		
		DBOpenHelper db = new DBOpenHelper(context);
		try {
			ContentValues values = new ContentValues();
			values.put(NAME, cinemaCity.getName());
			// A non-numeric id throws here, is logged, and the method returns false with no row
			// written.
			values.put(CITY_ID, Integer.valueOf(cinemaCity.getId()));
			db.getWritableDatabase().insert(TABLE, null, values);
			// The count includes the row just written; with four or fewer rows the method returns
			// false here and no trim runs, though finally still closes the helper.
			if(getDatabaseUserNameNumber(context) <= LIMIT_NUMBER){
				return false;
			}
			//如果数据库里面的记录条目大于4条，则删除超出的条目
			db.getWritableDatabase().execSQL("delete from " + TABLE + " where (select count(" + COLUMN_ID + ")" + " from " + TABLE + ")> " + LIMIT_NUMBER + " and " + COLUMN_ID + " in (select " + COLUMN_ID
					+ " from " + TABLE + " order by " + COLUMN_ID + " desc limit " + LIMIT_NUMBER + ", -1)");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
		}
		return true;
	}
	
	/**
	 * Counts rows by stepping through a full select; returns 0 when the table is empty or the
	 * query fails.
	 */
	private static int getDatabaseUserNameNumber(Context context) {
		DBOpenHelper db = null;
		Cursor cursor = null;
		int number = 0;
		try {
			db = new DBOpenHelper(context);
			cursor = db.querySQL("select * from " + TABLE, null);
			if (cursor.moveToFirst()) {
				do {
					number += 1;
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
		return number;
	}
	
	private static boolean isSimpleCinemaCity(Context context, City cinemaCity) {
		DBOpenHelper db = null;
		Cursor cursor = null;
		try {
			db = new DBOpenHelper(context);
			cursor = db.querySQL("select * from " + TABLE, null);
			if (cursor.moveToFirst()) {
				do {
					String cityName = cursor.getString(cursor.getColumnIndex(NAME));
					if(cinemaCity.getName().equals(cityName)){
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

	public static void delete(Context context, City cinemaCity) {
		if (cinemaCity == null) {
			return;
		}
		DBOpenHelper db = new DBOpenHelper(context);
		try {
			// The id goes through Integer.valueOf, so a non-numeric id throws before any delete
			// and is only logged.
			db.exeSql("delete from " + TABLE + " where " + CITY_ID +" = " + Integer.valueOf(cinemaCity.getId()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
}
