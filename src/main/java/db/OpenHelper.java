/*
 * Declares a closeable helper exposing its database name, writable database and WAL switch.
 */
package db;

import java.io.Closeable;

public interface OpenHelper extends Closeable {

    void setWriteAheadLoggingEnabled(boolean enabled);

    SqliteDatabase getWritableDatabase();

    String getDatabaseName();
}
