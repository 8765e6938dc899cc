/*
 * Stores a list of cities in an SQLite table of auto-increment row id, numeric city id and name.
 * find reads every row into City objects, insert adds a city unless one with the same name is
 * already stored, and delete removes rows by name. Each static method opens its own DBOpenHelper
 * and closes it, along with any cursor, in a finally block, so no setup is needed beyond a
 * Context.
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
 * 所有城市数据库
 */
public class AllCityTable implements Table {

	public static final String TABLE = "all_city";
	public static final String COLUMN_ID = "id";
	public static final String NAME = "name";
	public static final String CITY_ID = "city_id";

	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL("create table " + TABLE + "(" + COLUMN_ID
				+ " integer primary key autoincrement, " + CITY_ID
				+ " integer, " + NAME + " text " + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns null rather than an empty list when the table is empty or the query fails, so
	 * callers must check for null.
	 */
	public static List<City> find(Context context) {
		List<City> cities = new ArrayList<City>();

		DBOpenHelper db = null;
		Cursor cursor = null;
		try {
			db = new DBOpenHelper(context);
			cursor = db.querySQL("select * from " + TABLE, null);
			if (cursor.moveToFirst()) {
				do {
					String cityName = cursor
							.getString(cursor.getColumnIndex(NAME));
					int cityID = cursor.getInt(cursor.getColumnIndex(CITY_ID));

					City cinemaCity = new City();
					// The integer city id is handed back as a string; a stored 42 becomes "42".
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
		if (cities.size() > 0) {
			return cities;
		}
		return null;
	}

	public static boolean insert(Context context, City city) {
		if (city == null) {
			return false;
		}
		// 如果表中已经存在当前电影城，返回
		if (isSimpleCinemaCity(context, city)) {
			return false;
		}
		DBOpenHelper db = new DBOpenHelper(context);
		try {
			ContentValues values = new ContentValues();
			values.put(NAME, city.getName());
			// Integer.valueOf throws NumberFormatException for a non-numeric id; the catch then
			// returns false and nothing is written.
			values.put(CITY_ID, Integer.valueOf(city.getId()));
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
	 * Scans every row comparing names with equals, so matching is case-sensitive and city ids play
	 * no part; a query error is logged and reads as not present.
	 */
	private static boolean isSimpleCinemaCity(Context context, City cinemaCity) {
		DBOpenHelper db = null;
		Cursor cursor = null;
		try {
			db = new DBOpenHelper(context);
			cursor = db.querySQL("select * from " + TABLE, null);
			if (cursor.moveToFirst()) {
				do {
					String cityName = cursor
							.getString(cursor.getColumnIndex(NAME));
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
			// The name is passed as a bound argument, and every row carrying that name is removed.
			db.getWritableDatabase().delete(TABLE, NAME + "=?", new String[] { cinemaCity.getName() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
}
