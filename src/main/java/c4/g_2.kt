package c4

/** Prepared statement returned by a_2.S; RunScope closes it. */
interface g_2 : AutoCloseable
