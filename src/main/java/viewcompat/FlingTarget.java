/*
 * Vertical fling target that starts a fling at a velocity, stops scrolling and reports its scroll
 * factor.
 */
package viewcompat;

public interface FlingTarget {

    boolean fling(float velocityY);

    void stopScroll();

    float getVerticalScrollFactor();
}
