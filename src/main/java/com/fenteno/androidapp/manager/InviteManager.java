/*
 * Shows an info toast, then the Facebook app invite dialog with the app link and preview image.
 * When AppInviteDialog.canShow() is false, only the toast appears.
 */
package com.fenteno.androidapp.manager;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.fenteno.androidapp.R;

public class InviteManager {

    private static final String APP_LINK_URL = "https://www.books-app.example/apps";
    private static final String PREVIEW_IMAGE_URL = "https://www.books-app.example/assets/mobile/preview.png";

    public static void inviteToFB(Activity activity){
        ToastManager.showInfoMessageSuperToast(activity, activity.getString(R.string.info_loading_data));
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(APP_LINK_URL)
                    .setPreviewImageUrl(PREVIEW_IMAGE_URL)
                     .build();
            AppInviteDialog.show(activity, content);
        }
    }
}
