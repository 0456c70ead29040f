package app.coroutine

/** Prepared statement returned by SupportSQLiteConnection.prepare; RunScope closes it. */
interface SQLiteStatement : AutoCloseable
