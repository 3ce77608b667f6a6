// Stand-in for SQLCipher's SQLiteDatabase: every call is handed on to the host's android.database.sqlite,
// and its exceptions are given as SQLCipher's own. The password is not used (the database is not encrypted).
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {
    /**
     * Empty here and never used; SQLCipher's CursorFactory declares newCursor to build custom
     * cursors.
     */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Does nothing here; SQLCipher's loadLibs loads its native libraries before any database can
     * open.
     */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        try {
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        } catch (RuntimeException e) {
            throw convert(e);
        }
    }

    static RuntimeException convert(RuntimeException e) {
        if (e instanceof android.database.sqlite.SQLiteConstraintException)
            return new SQLiteConstraintException(e.getMessage());
        if (e instanceof android.database.sqlite.SQLiteMisuseException)
            return new SQLiteMisuseException(e.getMessage());
        if (e instanceof android.database.sqlite.SQLiteException)
            return new SQLiteException(e.getMessage());
        return e;
    }

    /**
     * Ignored here; SQLCipher's database uses this flag to turn its locking on or off.
     */
    public void setLockingEnabled(boolean lockingEnabled) {
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public Cursor rawQuery(String sql, String[] args) {
        try {
            return db.rawQuery(sql, args);
        } catch (RuntimeException e) {
            throw convert(e);
        }
    }

    public void execSQL(String sql) {
        try {
            db.execSQL(sql);
        } catch (RuntimeException e) {
            throw convert(e);
        }
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.insertOrThrow(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw convert(e);
        }
    }

    public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return db.replaceOrThrow(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw convert(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db.delete(table, whereClause, whereArgs);
        } catch (RuntimeException e) {
            throw convert(e);
        }
    }
}
