/*
 * Public entry for host apps, filled through chained setters. show sends the request, and dismiss
 * removes the widget and runs the dismiss listener; the hided flag records whether this builder
 * thinks its widget is showing.
 */
package com.talmetix.dictsdk;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public class DictViewBuilder {
    Context context;
    String searchLang = "default", searchText;
    private OnDismissListener dismissListener = null;
    private boolean hided = true;
    ViewGroup mContainer;

    public DictViewBuilder(Context context) {
        this.context = context;
        // Starts as the saved primary language's display name, or "default".
        searchLang = SharedPreferencesUtils.getPrimaryLang(context);
    }
    public DictViewBuilder search(String text) {
        this.searchText = text;
        return this;
    }
    public DictViewBuilder setContainer(@NonNull ViewGroup parent) {
        this.mContainer = parent;
        return this;
    }
    public void show() {
        // A widget that is still showing, or any content in the container, is removed first, so
        // only one popup sits there.
        if (!hided || mContainer.getChildCount() != 0) {
            DictSDK.dismiss(this);
        }
        DictSDK.show(this);
        hided = false;
    }
    public void dismiss() {
        if (!hided){
            if (dismissListener != null) dismissListener.onDismiss();
            DictSDK.dismiss(this);
            hided = true;
        }
    }
    public DictViewBuilder setDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

}
