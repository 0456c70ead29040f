/*
 * Iterator handed back for a Splitter and input sequence that is already exhausted when it is
 * created, so a caller's loop ends before its first step.
 */
package splitting;

import com.google.common.base.Splitter;

import java.util.Iterator;
import java.util.NoSuchElementException;

import imagepool.PlatformCompatDelegate;

/**
 * Iterator returned by imagepool.PlatformCompatDelegate.iterateMatches; it yields no parts.
 */
public final class SplitIterator implements Iterator {

    public SplitIterator(PlatformCompatDelegate strategy, Splitter splitter, CharSequence toSplit, int offset) {
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        // Calling next past the end throws NoSuchElementException, as the Iterator contract
        // requires.
        throw new NoSuchElementException();
    }
}
