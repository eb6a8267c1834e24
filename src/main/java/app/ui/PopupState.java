package app.ui;

import android.os.Bundle;
import android.view.View;

import menu.MenuBuilder;
import menu.MenuPresenter;
import themes.ThemeContext;

/**
 * Plain mutable holder with no behaviour; fields keep Java defaults (false, 0, null) until a
 * caller sets them.
 */
public final class PopupState {
    public boolean isOpen;
    public boolean isShowing;
    public boolean isAttached;
    public boolean isCancelable;
    public boolean isDestroyed;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public View anchorView;
    public Bundle savedState;
    public View contentView;
    public ThemeContext windowContext;
    public MenuBuilder menu;
    public MenuPresenter menuPresenter;
    public DialogContentLayout contentLayout;
}
