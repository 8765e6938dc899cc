package com.ralrilia.filmfly.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrilia.filmfly.base.Setting;

/**
 * 城市数据库：AllCityTable、CityTable 和 CinemaFilmCity 三张表。
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "filmfly_city.db";

	private static final Table[] TABLES = { new AllCityTable(), new CityTable(), new CinemaFilmCity() };

	public DBOpenHelper(Context context) {
		super(context, DB_NAME, null, Setting.dbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Table table : TABLES) {
			table.createTable(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Table table : TABLES) {
			table.onUpgrade(db, oldVersion, newVersion);
		}
	}

	/**
	 * 查询，selectionArgs 对应 sql 中的 ?
	 */
	public Cursor querySQL(String sql, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(sql, selectionArgs);
	}

	public void exeSql(String sql) {
		getWritableDatabase().execSQL(sql);
	}
}
