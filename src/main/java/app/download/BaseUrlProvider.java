package app.download;

import kotlin.jvm.functions.Function0;

/**
 * Gives the site's base URL as a String, or null when none is known
 * (WA passes ActionHandler case 0).
 */
public interface BaseUrlProvider extends Function0<Object> {
}
