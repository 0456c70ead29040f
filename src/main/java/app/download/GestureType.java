/*
 * Lists three gesture kinds, NONE, VOLUME and BRIGHTNESS, with no extra data.
 */
package app.download;

public enum GestureType {
    NONE,
    VOLUME,
    BRIGHTNESS
}
