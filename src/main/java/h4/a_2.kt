package h4

/** Raw connection type returned by RunScope.b. */
interface a_2
