/*
 * Adapts a SupportSQLiteConnection to the Transactor and RawConnectionAccessor interfaces.
 * usePrepared prepares SQL on the owner connection, hands the statement to a block and closes it.
 * withTransaction passes to executeMode, which opens a transaction on the owner's database and
 * runs the block with a TransactionScope built over this same object.
 */
package app.coroutine

class RunScope(
    val owner: SupportSQLiteConnection
) : Transactor, RawConnectionAccessor {
    override suspend fun inTransaction(): Any? = owner.db.inTransaction()

    override fun rawConnection(): SQLiteConnection = owner

    override suspend fun usePrepared(
        sql: String,
        block: (SQLiteStatement) -> Any?
    ): Any? {
        val statement: SQLiteStatement = owner.prepare(sql)
        val result = try {
            block(statement)
        } catch (e: Throwable) {
            // A failure in close is attached as suppressed, so the block's own error is the one
            // rethrown.
            try { statement.close() } catch (c: Throwable) { e.addSuppressed(c) }
            throw e
        }
        // The statement is closed exactly once: after success, or after the thrown error and
        // before it is rethrown.
        statement.close()
        return result
    }

    override suspend fun withTransaction(
        type: SQLiteTransactionType,
        block: suspend (TransactionScope) -> Any?
    ): Any? = executeMode(type, block)

    suspend fun executeMode(
        mode: SQLiteTransactionType,
        block: suspend (TransactionScope) -> Any?
    ): Any? {
        val database: androidx.sqlite.db.SupportSQLiteDatabase = owner.db
        database.inTransaction()
        // Ordinal 1 begins a non-exclusive transaction; 0 and 2 both use beginTransaction; any
        // other ordinal throws.
        when (mode.ordinal) {
            0 -> database.beginTransaction()
            1 -> database.beginTransactionNonExclusive()
            2 -> database.beginTransaction()
            else -> throw NoWhenBranchMatchedException()
        }
        try {
            val result = block(TransactionScope(1, this))
            // setTransactionSuccessful is reached only if block returns; the finally calls run either way.
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
            database.inTransaction()
        }
    }
}
