/*
 * IOException for low free storage, wrapping the underlying cause with a fixed message.
 */
package app.download;

import java.io.IOException;

public final class NotEnoughStorageException extends IOException {
    public NotEnoughStorageException(Exception cause) {
        super("Not enough storage. Free space is below the safety reserve.", cause);
    }
}
