package app.coroutine

import b4.o_2
import e9.l_2
import e9.p_2
import k1.f_2

class RunScope(
    val owner: c4.a_2
) : z3.w_2, b4.v_2 {
    override suspend fun a(): Any? = owner.k.y()

    override fun b(): h4.a_2 = owner

    override suspend fun d(
        s: String,
        l: l_2
    ): Any? {
        val sessionFor: c4.g_2 = owner.S(s)
        val result = try {
            l.a(sessionFor)
        } catch (e: Throwable) {
            f_2.o(sessionFor, e)
            throw e
        }
        // The session reaches f_2.o exactly once: with null on success, or with the thrown error
        // before it is rethrown.
        f_2.o(sessionFor, null)
        return result
    }

    override suspend fun c(
        v: z3.v_2,
        p: p_2
    ): Any? = executeMode(v, p)

    suspend fun executeMode(
        mode: z3.v_2,
        p: p_2
    ): Any? {
        val database: i4.a_2 = owner.k
        database.y()
        when (mode.ordinal) {
            0 -> database.w()
            1 -> database.H()
            2 -> database.h()
            else -> throw NoWhenBranchMatchedException()
        }
        try {
            val result = p.j(o_2(1, this))
            // F() is reached only if p.j returns; the finally calls run either way.
            database.F()
            return result
        } finally {
            database.g()
            database.y()
        }
    }
}
