package app.download;

import java.io.IOException;

/**
 * IO failure that carries how long to wait before the next attempt, from the server's Retry-After.
 */
public final class RetryAfterException extends IOException {
    /**
     * Milliseconds to wait. The exception carries no message.
     */
    public final long waitMillis;

    public RetryAfterException(long waitMillis) {
        this.waitMillis = waitMillis;
    }
}
