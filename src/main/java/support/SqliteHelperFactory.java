package support;

import android.content.Context;

/**
 * Holder built by db.DatabaseSession's looper constructor; it only takes the application context
 * and a kind.
 */
public final class SqliteHelperFactory {

    public SqliteHelperFactory(Context context, int kind) {
    }
}
