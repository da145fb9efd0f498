package com.fenteno.androidapp.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Bound by the stack view of each widget (WidgetProvider.onUpdate sets it as the remote adapter).
 * Every widget id gets its own factory, because the adapter intent carries unique data per widget.
 */
public class StackWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
