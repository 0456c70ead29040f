package loaders;

/**
 * Loader returned by LoaderFactory.createHelper.
 */
public interface Loader {
}
