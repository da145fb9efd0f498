package com.telvifen.bannertime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * A timed house banner: a dialog sliding in from the bottom with an image and up to two buttons.
 * Once show() is called it cycles: the banner stays up for shownTime ms (or until a button or back
 * closes it), then stays away for hiddenTime ms, then comes back, until onPause() stops the cycle.
 * A new show() never brings the banner back before the hidden time since the last one has passed.
 *
 * Configure with init(context) first (which clears the previous settings), then the setters, then
 * show(listener). The context must be an Activity for the dialog to be shown.
 */
public class BannerTime {

    private static final String TAG = "BannerTime";

    public interface BannerTimeListener {
        void onShow();

        void onClickKO();

        void onClickOk();

        void onDismiss();

        void onClickImage();
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static Context context;
    private static long shownTime;
    private static long hiddenTime;
    private static String imageUrl;
    private static boolean imageClickable;
    private static int placeholderRes;
    private static int backgroundRes;
    private static ButtonConfig koButton;
    private static ButtonConfig okButton;

    private static BannerTimeListener listener;
    private static Dialog dialog;
    /**
     * elapsedRealtime of the last time the banner was closed; 0 before the first one.
     */
    private static long lastHiddenAt = 0;

    private static final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            showNow();
        }
    };

    private static final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };

    private static class ButtonConfig {
        final int backgroundRes;
        final String text;
        final int textColorRes;

        ButtonConfig(int backgroundRes, String text, int textColorRes) {
            this.backgroundRes = backgroundRes;
            this.text = text;
            this.textColorRes = textColorRes;
        }
    }

    private BannerTime() {
    }

    /**
     * Stops any running cycle and clears every setting.
     */
    public static void init(Context ctx) {
        onPause();
        context = ctx;
        shownTime = 0;
        hiddenTime = 0;
        imageUrl = null;
        imageClickable = false;
        placeholderRes = 0;
        backgroundRes = 0;
        koButton = null;
        okButton = null;
        listener = null;
    }

    /**
     * Milliseconds the banner stays up; 0 keeps it until a button or back closes it.
     */
    public static void shownTime(int millis) {
        shownTime = Math.max(0, millis);
    }

    /**
     * Milliseconds the banner stays away before it is shown again.
     */
    public static void hiddenTime(int millis) {
        hiddenTime = Math.max(0, millis);
    }

    /**
     * The banner picture's address; when clickable, a tap on it calls onClickImage.
     */
    public static void imageBanner(String url, boolean clickable) {
        imageUrl = url;
        imageClickable = clickable;
    }

    public static void imageBannerPlaceholder(int drawableRes) {
        placeholderRes = drawableRes;
    }

    /**
     * Colour resource for the banner's background.
     */
    public static void background(int colorRes) {
        backgroundRes = colorRes;
    }

    public static void withKOButton(int backgroundRes, String text, int textColorRes) {
        koButton = new ButtonConfig(backgroundRes, text, textColorRes);
    }

    public static void withOKButton(int backgroundRes, String text, int textColorRes) {
        okButton = new ButtonConfig(backgroundRes, text, textColorRes);
    }

    /**
     * Starts the cycle: the banner comes up now, or when the hidden time since it last closed has
     * passed.
     */
    public static void show(BannerTimeListener bannerListener) {
        listener = bannerListener;
        handler.removeCallbacks(showRunnable);
        long wait = 0;
        if (lastHiddenAt > 0) {
            wait = Math.max(0, lastHiddenAt + hiddenTime - SystemClock.elapsedRealtime());
        }
        handler.postDelayed(showRunnable, wait);
    }

    /**
     * Stops the cycle and closes the banner if it is up.
     */
    public static void onPause() {
        handler.removeCallbacks(showRunnable);
        handler.removeCallbacks(hideRunnable);
        if (dialog != null && dialog.isShowing()) {
            Dialog d = dialog;
            dialog = null;
            d.setOnDismissListener(null);
            d.dismiss();
            lastHiddenAt = SystemClock.elapsedRealtime();
            if (listener != null) {
                listener.onDismiss();
            }
        }
        dialog = null;
    }

    private static void showNow() {
        if (!(context instanceof Activity)) {
            Log.w(TAG, "The banner needs an Activity context");
            return;
        }
        final Activity activity = (Activity) context;
        if (activity.isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }

        final Dialog d = new Dialog(activity, R.style.DialogSlideAnimBottom);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.layout_banner);
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }

        View parent = d.findViewById(R.id.parent);
        if (backgroundRes != 0) {
            parent.setBackgroundColor(activity.getResources().getColor(backgroundRes));
        }

        ImageView image = (ImageView) d.findViewById(R.id.imageAd);
        int placeholder = placeholderRes != 0 ? placeholderRes : R.drawable.loading;
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(activity).load(imageUrl).placeholder(placeholder).into(image);
        } else {
            image.setImageResource(placeholder);
        }
        if (imageClickable) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickImage();
                    }
                }
            });
        }

        boolean hasKO = setUpButton(activity, (Button) d.findViewById(R.id.btnKO), koButton, d, false);
        boolean hasOK = setUpButton(activity, (Button) d.findViewById(R.id.btnOk), okButton, d, true);
        d.findViewById(R.id.layoutButtons).setVisibility(hasKO || hasOK ? View.VISIBLE : View.GONE);

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                if (listener != null) {
                    listener.onShow();
                }
                if (shownTime > 0) {
                    handler.postDelayed(hideRunnable, shownTime);
                }
            }
        });
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                handler.removeCallbacks(hideRunnable);
                if (dialog == d) {
                    dialog = null;
                }
                lastHiddenAt = SystemClock.elapsedRealtime();
                if (listener != null) {
                    listener.onDismiss();
                }
                // Next round of the cycle.
                handler.removeCallbacks(showRunnable);
                handler.postDelayed(showRunnable, hiddenTime);
            }
        });

        dialog = d;
        d.show();
    }

    /**
     * Returns false (and hides the button) when it was not configured.
     */
    private static boolean setUpButton(Context ctx, Button button, ButtonConfig config, final Dialog d,
                                       final boolean ok) {
        if (config == null) {
            button.setVisibility(View.GONE);
            return false;
        }
        button.setVisibility(View.VISIBLE);
        if (config.backgroundRes != 0) {
            button.setBackgroundResource(config.backgroundRes);
        }
        if (config.text != null) {
            button.setText(config.text);
        }
        if (config.textColorRes != 0) {
            button.setTextColor(ctx.getResources().getColor(config.textColorRes));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (ok) {
                        listener.onClickOk();
                    } else {
                        listener.onClickKO();
                    }
                }
                d.dismiss();
            }
        });
        return true;
    }
}
