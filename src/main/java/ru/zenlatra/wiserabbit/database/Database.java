/*
 * SQLite store of directories queued for removal, each row holding a path and a removal date kept
 * as text. One shared helper, built from the application context, opens the database and creates
 * its single table from DirectoriesTable. addDirectory writes a RemovedDirectory, getDirectories
 * reads all rows back through DirectoriesCursor, and removeDirectory deletes a row by its id.
 * Dates pass through the same pattern in both directions, so text written by addDirectory parses
 * on read.
 */
package ru.zenlatra.wiserabbit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.zenlatra.wiserabbit.models.RemovedDirectory;

public class Database extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fotopadDB.db";
    private static final int SCHEMA_VERSION = 1;
    private static Database instance = null;
    /**
     * Minutes are the finest unit kept, so a time of 14:05:37 is stored and read back as 14:05:00.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";
    private Context context = null;

    private Database(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        this.context = context;
    }

    public static synchronized Database getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the shared instance holds no reference to any
            // caller's activity.
            instance = new Database(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DirectoriesTable.queryOnCreateTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade throws away every stored row, because the table is dropped and then created
        // again empty.
        db.execSQL("DROP TABLE IF EXISTS " + DirectoriesTable.TABLE_NAME);
        onCreate(db);
    }

    public long addDirectory(RemovedDirectory removedDirectory) {
        ContentValues cv = new ContentValues();
        cv.put(DirectoriesTable.DIRECTORY_PATH, removedDirectory.getPath());
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
        // The date is stored as day-first text, so SQL ordering on this column isn't
        // chronological.
        cv.put(DirectoriesTable.DATE_TO_REMOVE, formatter.print(removedDirectory.getDateToRemove()));
        // Returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insert(DirectoriesTable.TABLE_NAME, null, cv);
    }

    public DirectoriesCursor getDirectories() {
        // The caller owns the returned cursor and must close it.
        Cursor wrapped = getReadableDatabase().rawQuery("SELECT * FROM " + DirectoriesTable.TABLE_NAME, null);
        return new DirectoriesCursor(wrapped);
    }

    public int removeDirectory(RemovedDirectory removedDirectory) {
        // Returns the number of rows deleted: 1 when the id exists, 0 when it doesn't.
        return getWritableDatabase().delete(DirectoriesTable.TABLE_NAME, DirectoriesTable.ID + "=" + removedDirectory.getId(), null);
    }

    public static class DirectoriesCursor extends CursorWrapper {
        public DirectoriesCursor(Cursor cursor) {
            super(cursor);
        }

        public RemovedDirectory getRemovedDirectory() {
            // Reads only the current row, so the caller must first move the cursor onto a row,
            // e.g. with moveToNext.
            long id = getLong(getColumnIndex(DirectoriesTable.ID));
            String path = getString(getColumnIndex(DirectoriesTable.DIRECTORY_PATH));
            DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
            // Throws if the stored text doesn't match the date pattern.
            DateTime removeTime = formatter.parseDateTime(getString(getColumnIndex(DirectoriesTable.DATE_TO_REMOVE)));
            return new RemovedDirectory(id, path, removeTime);

        }
    }
}
