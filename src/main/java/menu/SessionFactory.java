/*
 * Contract to check an item's active state in a menu and to forward menu changes.
 */
package menu;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public interface SessionFactory {

    boolean hasActiveMenuItem(MenuBuilder menu, MenuItem item);

    void forwardMenuChange(MenuBuilder menu);
}
