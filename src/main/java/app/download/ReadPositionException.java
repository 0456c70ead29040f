package app.download;

import java.io.IOException;

/**
 * IO failure that carries the byte position the read was attempted at.
 */
public final class ReadPositionException extends IOException {
    public final long position;

    public ReadPositionException(long position) {
        this.position = position;
    }
}
