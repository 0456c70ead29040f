package imageheader;

import java.io.IOException;

/**
 * Thrown by imagepool.PlatformCompatDelegate's stream reads at end of stream.
 */
public final class EndOfStreamException extends IOException {
}
