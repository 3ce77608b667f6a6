// Stand-in for SQLCipher's SQLiteMisuseException.
package net.sqlcipher.database;

public class SQLiteMisuseException extends SQLiteException {
    public SQLiteMisuseException(String error) {
        super(error);
    }
}
