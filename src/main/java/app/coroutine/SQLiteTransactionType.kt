package app.coroutine

/** Transaction mode passed to RunScope.withTransaction; RunScope switches on its ordinal. */
enum class SQLiteTransactionType {
    /**
     * RunScope switches on the ordinal, so reordering these constants changes the mode used.
     */
    DEFERRED,
    IMMEDIATE,
    EXCLUSIVE
}
