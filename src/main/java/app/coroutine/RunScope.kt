package app.coroutine

import b4.o_2

class RunScope(
    val owner: c4.a_2
) : z3.w_2, b4.v_2 {
    override suspend fun a(): Any? = owner.k.inTransaction()

    override fun b(): h4.a_2 = owner

    override suspend fun d(
        s: String,
        l: (c4.g_2) -> Any?
    ): Any? {
        val sessionFor: c4.g_2 = owner.S(s)
        val result = try {
            l(sessionFor)
        } catch (e: Throwable) {
            try { sessionFor.close() } catch (c: Throwable) { e.addSuppressed(c) }
            throw e
        }
        // The session is closed exactly once: after success, or after the thrown error and
        // before it is rethrown.
        sessionFor.close()
        return result
    }

    override suspend fun c(
        v: z3.v_2,
        p: suspend (o_2) -> Any?
    ): Any? = executeMode(v, p)

    suspend fun executeMode(
        mode: z3.v_2,
        p: suspend (o_2) -> Any?
    ): Any? {
        val database: androidx.sqlite.db.SupportSQLiteDatabase = owner.k
        database.inTransaction()
        when (mode.ordinal) {
            0 -> database.beginTransaction()
            1 -> database.beginTransactionNonExclusive()
            2 -> database.beginTransaction()
            else -> throw NoWhenBranchMatchedException()
        }
        try {
            val result = p(o_2(1, this))
            // F() is reached only if p.j returns; the finally calls run either way.
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
            database.inTransaction()
        }
    }
}
