// Stand-in for SQLCipher's Cursor: the served Android cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
