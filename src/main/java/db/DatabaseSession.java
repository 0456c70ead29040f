/*
 * Holds what it takes to switch SQLite write-ahead logging and runs the switch on handlers.
 * setWalState records the requested state and, when walEnabled is true, calls applyWalState.
 * applyWalState posts an enable task to the work handler when both flags are true. For any other
 * pair it posts a disable task there, plus a delayed main-handler task that shares one
 * AtomicBoolean with it.
 */
package db;

import android.content.Context;
import android.os.Looper;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.lornelor.PA;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

import handlers.DisableWalRunnable;
import handlers.EnableWalRunnable;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.HandlerWrapper;

import support.SqliteHelperFactory;

import tasks.DelayedTask;

public final class DatabaseSession {
    public final Object mainExecutor;
    public final Object workExecutor;
    public final Object connectionHolder;

    public boolean walEnabled;
    public boolean walState;

    /**
     * Stores the arguments straight into the Object fields: context in connectionHolder, name in
     * workExecutor, callback in mainExecutor. A null context or callback is rejected.
     */
    public DatabaseSession(
            Context context,
            String name,
            SupportSQLiteOpenHelper.Callback callback,
            boolean enable,
            boolean initialState) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callback, "callback");

        this.connectionHolder = context;
        this.workExecutor = name;
        this.mainExecutor = callback;
        this.walEnabled = enable;
        this.walState = initialState;
    }

    /**
     * Builds the helper factory from the application context and 29, and creates two handlers from
     * the clock: one on the given looper, one on the main looper. Both WAL flags keep their
     * default false.
     */
    public DatabaseSession(PA activity, Looper looper, Clock handlerFactory) {
        this.connectionHolder = new SqliteHelperFactory(activity.getApplicationContext(), 29);
        this.workExecutor = handlerFactory.createHandler(looper, null);
        this.mainExecutor = handlerFactory.createHandler(Looper.getMainLooper(), null);
    }

    public void applyWalState(boolean enable, boolean state) {
        // These casts need HandlerWrapper values, which only the second constructor stores.
        HandlerWrapper handler = (HandlerWrapper) this.workExecutor;
        // Only (true, true) takes the enable path. For example, (true, false) goes to the disable
        // branch.
        if (enable && state) {
            Runnable runnable = new EnableWalRunnable(this, enable, state);

            handler.post(runnable);
        } else {
            // One flag, starting true, is handed to both the delayed main-thread task and the
            // disable task.
            AtomicBoolean flag = new AtomicBoolean(true);

            HandlerWrapper mainHandler = (HandlerWrapper) this.mainExecutor;

            // posted on the main looper with a one-second delay
            DelayedTask timeout = new DelayedTask(14, this, flag);

            mainHandler.postDelayed(timeout, 1000L);

            Runnable disableTask = new DisableWalRunnable(this, flag, enable, state);

            handler.post(disableTask);
        }
    }

    public void setWalState(boolean state) {

        // Repeating the current state does nothing. A change is recorded even when WAL is off but
        // applied only when walEnabled is true, so enable is always true when reached from here.
        if (walState == state) {
            return;
        }

        walState = state;

        boolean enabled = this.walEnabled;
        if (enabled) {
            this.applyWalState(enabled, state);
        }

    }
}
