package handlers;

import db.DatabaseSession;

/**
 * Task posted by DatabaseSession.applyWalState when enabling.
 */
public final class EnableWalRunnable implements Runnable {

    /**
     * Takes no AtomicBoolean, unlike DisableWalRunnable and DelayedTask.
     */
    public EnableWalRunnable(DatabaseSession session, boolean enable, boolean state) {
    }

    @Override
    public void run() {
    }
}
