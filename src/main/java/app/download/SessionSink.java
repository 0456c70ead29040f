package app.download;

import kotlin.jvm.functions.Function1;

/**
 * Receives the absolute path of each stream session file NativePlayResolver saves
 * (WA passes ActivityCallback case 0).
 */
public interface SessionSink extends Function1<Object, Object> {
}
