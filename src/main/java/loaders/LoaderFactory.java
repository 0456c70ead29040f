/*
 * Contract for turning Glide's MultiModelLoaderFactory into a Loader.
 */
package loaders;

import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public interface LoaderFactory {

    Loader createHelper(MultiModelLoaderFactory multiFactory);
}
