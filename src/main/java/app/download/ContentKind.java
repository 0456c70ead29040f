/*
 * Tells whether a StreamContent is a movie or a series.
 */
package app.download;

public enum ContentKind {
    MOVIE,
    SERIES;
}
