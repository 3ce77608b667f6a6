// Stand-in for SQLCipher's SQLiteException.
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {
    public SQLiteException(String error) {
        super(error);
    }
}
