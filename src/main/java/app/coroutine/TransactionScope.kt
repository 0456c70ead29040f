package app.coroutine

/** Scope object handed to the transaction block in RunScope.executeMode. */
class TransactionScope(kind: Int, scope: RunScope)
