package app.coroutine

/** Raw connection type returned by RunScope.rawConnection. */
interface SQLiteConnection
