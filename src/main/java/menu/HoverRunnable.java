/*
 * Runnable built from the compat delegate, the next showing popup, a menu item and that item's
 * menu, and posted to run after a hover delay.
 */
package menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import imagepool.PlatformCompatDelegate;

/**
 * Delayed hover task posted by imagepool.PlatformCompatDelegate.postMenuItemDelayed.
 */
public final class HoverRunnable implements Runnable {

    public HoverRunnable(PlatformCompatDelegate compat, PopupInfo next, MenuItemImpl item, MenuBuilder menu) {
    }

    @Override
    public void run() {
    }
}
