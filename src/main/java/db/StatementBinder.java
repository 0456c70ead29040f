/*
 * Declares a closeable binder of typed values to parameter indexes. Note that bindString takes the
 * value before the index.
 */
package db;

import java.io.Closeable;

public interface StatementBinder extends Closeable {
    void bindString(String value, int index);

    void bindNull(int index);

    void bindLong(int index, long value);

    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);
}
