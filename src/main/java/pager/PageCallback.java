/*
 * Receives pager scroll-state changes and progress values with a fractional offset.
 */
package pager;

public interface PageCallback {

    void onScrollStateChanged(int state);

    void onProgressChanged(int progress, float offset);
}
