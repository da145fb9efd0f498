/*
 * Stand-in for com.smartadserver.android.library.ui.SASRotatingImageLoader (Smart AdServer display
 * SDK, old 6.x API). Not served: the SDK is not on the package registries reachable here (see
 * /work/shared/DEPENDENCIES.md). A plain empty view: no ad loads, so there is nothing to spin for.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {

    public SASRotatingImageLoader(Context context) {
        super(context);
    }
}
