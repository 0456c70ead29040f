package app.web;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body launched after a main-page load error: with no network the error is a lost
 * connection (false); with a network the site link itself failed (true).
 */
public final class LinkCheckBlock implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final ActivityAction action;

    public LinkCheckBlock(ActivityAction action) {
        this.action = action;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The network is checked when the block runs, not when it is built, so the answer reflects
        // the connection after the error.
        boolean networkAvailable = action.activity.isNetworkAvailable();
        return action.invoke(networkAvailable);
    }
}
