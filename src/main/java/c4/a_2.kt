package c4

import androidx.sqlite.db.SupportSQLiteDatabase

/** Connection held by app.coroutine.RunScope: its database and statement preparation. */
interface a_2 : h4.a_2 {
    val k: SupportSQLiteDatabase

    fun S(s: String): g_2
}
