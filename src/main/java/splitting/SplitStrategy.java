/*
 * Contract that yields an Iterator of matches for a Guava Splitter over a CharSequence.
 */
package splitting;

import com.google.common.base.Splitter;

import java.util.Iterator;

public interface SplitStrategy {

    Iterator iterateMatches(Splitter splitter, CharSequence toSplit);
}
