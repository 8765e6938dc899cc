/*
 * Holds the app's storage layout and local settings. Constructing it creates the folder tree on
 * external storage and a marker file, and resets an oversized log. It also opens the FinalDb
 * database into the static db field and backs version numbers and string caches with a private
 * preferences file called "FilmFly".
 */
package com.ralrilia.filmfly.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import cn.com.dordaren.base.util.Utils;

import com.ralrilia.filmfly.R;

import java.io.File;
import java.io.FileOutputStream;

import net.tsz.afinal.FinalDb;

public class Setting {
    private static String SETTINGS_NAME = "FilmFly";

    /**
     * Evaluated once when the class loads, as the external storage root plus "/FilmFly/". Every
     * other folder path is built on it.
     */
    public static final String DIR_MAIN = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/" + SETTINGS_NAME + "/";
    public static final String DIR_DOWNLOAD = DIR_MAIN + "download/";
    public static final String DIR_IMAGE = DIR_MAIN + "image/";
    public static final String DIR_HEAD_IMAGE = DIR_IMAGE + "head/";
    public static final String DIR_LOG = DIR_MAIN + "logs/";
    /**
     * Resolves to DIR_MAIN + "logs/FilmFly.log". MApp.logFileName returns it.
     */
    public static final String LOG_FILE_NAME = DIR_LOG + SETTINGS_NAME + ".log";
    /**
     * Static and replaced each time a Setting is constructed. It holds the database opened by the
     * latest instance.
     */
    public static FinalDb db;
    public static final int dbVersion = 2;  //数据库的版本号

    private Context context;
    private SharedPreferences sp;

    public Setting(Context context) {
        this.context = context;
        sp = this.context.getSharedPreferences(SETTINGS_NAME,
                Context.MODE_PRIVATE);

        createFiles();
        createDB();

    }

    /**
     * 创建数据库
     */
    private void createDB() {
        db = FinalDb.create(context, SETTINGS_NAME + ".db", true);
    }

    public SharedPreferences getSharedPreferences() {
        return sp;
    }



    /**
     * 创建文件夹
     */
    public void createFiles() {
        try {
            //创建程序数据保存文件夹
            new File(DIR_MAIN).mkdirs();

            try {
                // 创建提示文件作用说明
                FileOutputStream fileos = new FileOutputStream(
                        DIR_MAIN + "/说明.txt");
                // FileOutputStream truncates the file, so the note is rewritten on every
                // construction. A failure here is caught locally and folder creation continues.
                String ts = "本文件夹为《" + Utils.getResourceString(R.string.app_name) + "》系统文件夹，请勿删除！";
                fileos.write(ts.getBytes("UTF-8"));
                fileos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //创建保存下载文件的文件夹
            new File(DIR_DOWNLOAD).mkdirs();

            //创建保存图片的文件夹
            new File(DIR_IMAGE).mkdirs();

            //创建保存日志文件的文件夹
            new File(DIR_LOG).mkdirs();

            // When Utils.getFileSizeKb reports more than 1048576, the log is deleted so a new one
            // starts. An exception anywhere in the outer block skips the remaining steps.
            if (Utils.getFileSizeKb(LOG_FILE_NAME) > 1048576) {
                Utils.deleteFile(LOG_FILE_NAME);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 记录数据库版本
     *
     * @param dbVersions
     */
    public void writeDatabaseVersion(int dbVersions) {
        // commit writes synchronously and blocks the calling thread until the preferences file is
        // saved.
        Editor editor = sp.edit();
        editor.putInt("database_version", dbVersions);
        editor.commit();
    }

    /**
     * 读取数据库版本号
     *
     * @return
     */
    public int readDatabaseVersion() {
        // Returns 0 when no version has been written yet.
        return sp.getInt("database_version", 0);
    }

    /**
     * 记录当前版本号
     *
     * @param versions
     */
    public void writeVersionCode(int versions) {
        Editor editor = sp.edit();
        editor.putInt("versionCode", versions);
        editor.commit();
    }

    /**
     * 返回当前版本号
     *
     * @return
     */
    public int readVersionCode() {
        return sp.getInt("versionCode", 0);
    }

    /**
     * 缓存一段数据
     *
     * @param key
     * @param resultCache
     */
    public void writeCache(String key, String resultCache) {
        Editor editor = sp.edit();
        // The "CACHE_" prefix keeps cache entries apart from other keys in the same file. getCache
        // applies the same prefix.
        editor.putString("CACHE_" + key, resultCache);
        editor.commit();
    }

    /**
     * 取出缓存中的某段数据
     *
     * @param key
     * @return
     */
    public String getCache(String key) {
        // Returns an empty string for a key that was never cached.
        return sp.getString("CACHE_" + key, "");
    }

    /**
     * Removes every key in the FilmFly preferences, including both stored version numbers and all
     * cache entries.
     */
    public void clearAllLocalXml() {
        Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

}
