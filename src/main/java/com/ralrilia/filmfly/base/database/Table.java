package com.ralrilia.filmfly.base.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库表：建表和升级
 */
public interface Table {

	void createTable(SQLiteDatabase db);

	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
