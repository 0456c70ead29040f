package tasks;

import java.util.concurrent.atomic.AtomicBoolean;

import db.DatabaseSession;

/**
 * One-second timeout task posted on the main looper by DatabaseSession.applyWalState.
 */
public final class DelayedTask implements Runnable {

    public DelayedTask(int kind, DatabaseSession session, AtomicBoolean flag) {
    }

    @Override
    public void run() {
    }
}
