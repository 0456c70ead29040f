/*
 * Contract for writing a data object to a File under Glide Options, with a boolean result.
 */
package loading;

import com.bumptech.glide.load.Options;

import java.io.File;

public interface DataEncoder {

    boolean encodeStream(Object data, File file, Options options);
}
