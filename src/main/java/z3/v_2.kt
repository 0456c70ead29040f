package z3

/** Transaction mode passed to RunScope.c; RunScope switches on its ordinal. */
enum class v_2 {
    DEFERRED,
    IMMEDIATE,
    EXCLUSIVE
}
