/*
 * Replacement for afinal's ACache (net.tsz.afinal): a key-value cache of strings kept as files in
 * the app's cache folder. A value put with a lifetime in seconds is gone once that time is over.
 */
package net.tsz.afinal;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context context) {
        return new ACache(new File(context.getCacheDir(), "ACache"));
    }

    public void put(String key, String value) {
        write(key, value, 0);
    }

    public void put(String key, String value, int saveTime) {
        write(key, value, System.currentTimeMillis() + saveTime * 1000L);
    }

    /** The value, or null when there is none or its time is over. */
    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) != -1; ) {
                read += n;
            }
            in.close();
            String text = new String(data, 0, read, "UTF-8");
            int cut = text.indexOf('\n');
            long expiry = Long.parseLong(text.substring(0, cut));
            if (expiry != 0 && System.currentTimeMillis() > expiry) {
                file.delete();
                return null;
            }
            return text.substring(cut + 1);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean remove(String key) {
        return file(key).delete();
    }

    /** Writes "expiry millis (0 = never)\nvalue"; a null value removes the key. */
    private void write(String key, String value, long expiry) {
        if (value == null) {
            remove(key);
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file(key));
            out.write((expiry + "\n" + value).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File file(String key) {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
