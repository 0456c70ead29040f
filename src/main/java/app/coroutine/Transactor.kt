/*
 * Suspending connection contract: query transaction state, use a prepared statement, or run a
 * block in a typed transaction.
 */
package app.coroutine

/** Connection contract implemented by app.coroutine.RunScope. */
interface Transactor {
    suspend fun inTransaction(): Any?

    suspend fun usePrepared(sql: String, block: (SQLiteStatement) -> Any?): Any?

    suspend fun withTransaction(type: SQLiteTransactionType, block: suspend (TransactionScope) -> Any?): Any?
}
