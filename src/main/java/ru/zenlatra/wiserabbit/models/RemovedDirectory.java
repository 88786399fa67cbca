package ru.zenlatra.wiserabbit.models;

import org.joda.time.DateTime;

/** A directory and the time to remove it, as a row of the database. */
public class RemovedDirectory {
    private long mId;
    private String mPath;
    private DateTime mDateToRemove;

    public RemovedDirectory(long id, String path, DateTime dateToRemove) {
        mId = id;
        mPath = path;
        mDateToRemove = dateToRemove;
    }

    public long getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public DateTime getDateToRemove() {
        return mDateToRemove;
    }
}
