package widget;

import androidx.appcompat.view.menu.MenuBuilder;

import menu.MenuCallback;

/**
 * Menu presenter state read by imagepool.PlatformCompatDelegate: its callback and its menu.
 */
public abstract class ActionPresenter {
    public MenuCallback callback;
    public MenuBuilder menu;
}
