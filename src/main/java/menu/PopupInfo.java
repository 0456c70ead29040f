package menu;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * One showing menu of a CascadingPopup.
 */
public abstract class PopupInfo {
    public MenuBuilder menu;
}
