/*
 * Service whose onBind returns null, so binding to it yields no interface.
 */
package com.ralrilia.filmfly.base.receive;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UpdataService extends Service {
    private DownloadManager manager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
