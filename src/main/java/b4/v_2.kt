package b4

/** Gives access to the raw connection; implemented by app.coroutine.RunScope. */
interface v_2 {
    fun b(): h4.a_2
}
