package b4

/** Scope object handed to the transaction block in RunScope.executeMode. */
class o_2(kind: Int, scope: app.coroutine.RunScope)
