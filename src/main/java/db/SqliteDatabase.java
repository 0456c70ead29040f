/*
 * Declares a closeable SQLite surface for queries, raw and compiled statements, updates and
 * transaction control. Transaction control covers non-exclusive begin, success marking, yielding
 * under contention and lock checks.
 */
package db;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteQuery;

import java.io.Closeable;

public interface SqliteDatabase extends Closeable {
    Cursor query(SupportSQLiteQuery query);

    void executeWithArgs(Object[] sql);

    void endTransaction();

    void beginTransaction();

    /**
     * Selection and its arguments travel in one array rather than two parameters.
     */
    int update(ContentValues values, Object[] selectionAndArgs);

    void setTransactionSuccessful();

    void beginTransactionNonExclusive();

    boolean isOpen();

    void execSQL(String sql);

    SupportSQLiteStatement compileStatement(String sql);

    void yieldIfContended();

    boolean inTransaction();

    boolean isDbLockedByCurrentThread();
}
