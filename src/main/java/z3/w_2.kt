package z3

/** Connection contract implemented by app.coroutine.RunScope. */
interface w_2 {
    suspend fun a(): Any?

    suspend fun d(s: String, l: (c4.g_2) -> Any?): Any?

    suspend fun c(v: v_2, p: suspend (b4.o_2) -> Any?): Any?
}
