package ru.zenlatra.wiserabbit.helper;

import android.os.Environment;

import java.io.File;

public class StorageHelper {

    /** Folder of the log files, made when missing. */
    public static File getLogPath() {
        File path = new File(Environment.getExternalStorageDirectory(), "Android/data/ru.zenlatra.wiserabbit/logs");
        path.mkdirs();
        return path;
    }
}
