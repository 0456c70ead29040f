/*
 * Callbacks for closing a menu and for collapsing a submenu, each given its MenuBuilder.
 */
package menu;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuCallback {

    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean collapseSubMenu(MenuBuilder menu);
}
