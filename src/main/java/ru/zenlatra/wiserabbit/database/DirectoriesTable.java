/*
 * Names of the table and columns that hold directories queued for removal, plus the statement that
 * creates that table.
 */
package ru.zenlatra.wiserabbit.database;

public class DirectoriesTable {

    public static final String TABLE_NAME = "RemovedDirectories";
    public static final String ID = "_id";
    public static final String DIRECTORY_PATH = "directoryName";
    public static final String DATE_TO_REMOVE = "dateToRemove";

    /**
     * Has only static members, so no instance is ever made.
     */
    private DirectoriesTable() {

    }

    /**
     * Builds: create table RemovedDirectories(_id INTEGER primary key autoincrement, directoryName
     * TEXT, dateToRemove TEXT); with _id being the column name Android cursor adapters expect.
     */
    public static String queryOnCreateTable() {
        return new StringBuilder()
                .append("create table ")
                .append(TABLE_NAME)
                .append("(")
                .append(ID)
                .append(" INTEGER primary key autoincrement, ")
                .append(DIRECTORY_PATH)
                .append(" TEXT, ")
                .append(DATE_TO_REMOVE)
                .append(" TEXT")
                .append(");")
                .toString();
    }
}
