/*
 * Hover hooks for menus: post a delayed action for an item, or remove the callbacks pending for an
 * item in a menu.
 */
package widget;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

public interface HoverListener {

    void postMenuItemDelayed(MenuBuilder menu, MenuItemImpl item);

    void removeMenuItemCallbacks(MenuBuilder menu, MenuItem item);
}
