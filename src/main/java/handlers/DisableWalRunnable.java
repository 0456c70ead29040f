/*
 * Runnable that carries a DatabaseSession, a shared AtomicBoolean and two boolean arguments, so
 * the work can be posted and run later.
 */
package handlers;

import java.util.concurrent.atomic.AtomicBoolean;

import db.DatabaseSession;

/**
 * Task posted by DatabaseSession.applyWalState when disabling.
 */
public final class DisableWalRunnable implements Runnable {

    public DisableWalRunnable(DatabaseSession session, AtomicBoolean flag, boolean enable, boolean state) {
    }

    @Override
    public void run() {
    }
}
