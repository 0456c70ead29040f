/*
 * Single callback that reports the position of the selected item.
 */
package widget;

public interface ItemListener {

    void onItemSelected(int position);
}
