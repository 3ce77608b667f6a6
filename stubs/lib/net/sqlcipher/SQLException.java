// Stand-in for SQLCipher's net.sqlcipher.SQLException (its Android build has no Linux libraries).
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
    public SQLException(String error) {
        super(error);
    }
}
