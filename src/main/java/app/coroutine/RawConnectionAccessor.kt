package app.coroutine

/** Gives access to the raw connection; implemented by app.coroutine.RunScope. */
interface RawConnectionAccessor {
    /**
     * Returns the base connection type; db and prepare are declared on SupportSQLiteConnection.
     */
    fun rawConnection(): SQLiteConnection
}
