package app.coroutine

import androidx.sqlite.db.SupportSQLiteDatabase

/** Connection held by app.coroutine.RunScope: its database and statement preparation. */
interface SupportSQLiteConnection : SQLiteConnection {
    val db: SupportSQLiteDatabase

    /**
     * The returned statement is AutoCloseable and must be closed after use.
     */
    fun prepare(sql: String): SQLiteStatement
}
