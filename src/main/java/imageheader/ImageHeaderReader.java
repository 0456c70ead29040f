/*
 * Sequential reader of image header bytes; every read or skip may throw IOException.
 */
package imageheader;

import java.io.IOException;

public interface ImageHeaderReader {

    int readUnsignedShort() throws IOException;

    long skip(long byteCount) throws IOException;

    short readShort() throws IOException;

    int readFully(int total, byte[] buffer) throws IOException;
}
