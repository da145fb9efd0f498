package com.fenteno.androidapp.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One button of a QuickAction popup: an icon and the id handed back to the click listener.
 */
public class ActionItem {

    private Drawable icon;
    private int actionId = -1;

    public ActionItem() {
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
}
