/*
 * Builds a settings popup from code inside a rounded, bordered vertical box: a row of four equally
 * wide font buttons, a brightness slider, a font size slider, and a row of two equally wide mode
 * buttons. Each button is a padded, clickable layout with a gray background that wraps a clickable
 * image. All images start with their off or disabled drawable, and no listener is attached here.
 * Getters hand the views to outside code, which sets their listeners and state. show places the
 * popup under an attached anchor.
 */
package com.fenteno.androidapp.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.fenteno.androidapp.R;

/**
 * The reader's text settings popup: four font buttons (Lato, PTSerif, NotoSerif, Quattrocento,
 * named here after the look of their icons: Helvetica, Georgia, Palatino, Times), a brightness
 * slider, a font size slider and the night/day switch. It only builds and shows the views; the
 * QuickActionManager wires them. The views are built in code.
 */
public class QuickActionSize extends PopupWindow {

    /**
     * Brightness slider range: the window brightness is progress / 255.
     */
    private static final int BRIGHTNESS_MAX = 255;

    /**
     * Font size slider range: the font size is progress + 10, so 10 to 30.
     */
    private static final int SIZE_MAX = 20;

    /**
     * Used by dp() to turn density-independent sizes into pixels.
     */
    private final float mDensity;

    /**
     * Filled once in the constructor and exposed only through the getters below.
     */
    private LinearLayout layoutHel, layoutGeor, layoutPal, layoutTimes;
    private ImageView imgHel, imgGeor, imgPal, imgTimes;
    private LinearLayout layoutNight, layoutDay;
    private ImageView nightMode, dayMode;
    private SeekBar seekBarBright, seekBarSize;

    public QuickActionSize(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFEEEEEE);
        bg.setCornerRadius(dp(4));
        // A rounded box with a 1 dp border.
        bg.setStroke(dp(1), 0xFFCCCCCC);
        root.setBackground(bg);
        root.setPadding(dp(8), dp(8), dp(8), dp(8));

        // Fonts
        LinearLayout fonts = row(context);
        // Every font icon starts with its off drawable, so no font is marked as chosen here.
        imgHel = icon(context, R.drawable.reader_text_font_helve_off);
        layoutHel = button(context, imgHel);
        imgGeor = icon(context, R.drawable.reader_text_font_georgia_off);
        layoutGeor = button(context, imgGeor);
        imgPal = icon(context, R.drawable.reader_text_font_pal_off);
        layoutPal = button(context, imgPal);
        imgTimes = icon(context, R.drawable.reader_text_font_times_off);
        layoutTimes = button(context, imgTimes);
        // weighted() gives each of the four buttons width 0 and weight 1, so they split the row's
        // width equally after their 2 dp margins.
        fonts.addView(layoutHel, weighted());
        fonts.addView(layoutGeor, weighted());
        fonts.addView(layoutPal, weighted());
        fonts.addView(layoutTimes, weighted());
        root.addView(fonts);

        // Brightness
        seekBarBright = new SeekBar(context);
        // Example: progress 128 gives a brightness of about 0.50.
        seekBarBright.setMax(BRIGHTNESS_MAX);
        root.addView(seekBarBright, sliderParams());

        // Font size
        seekBarSize = new SeekBar(context);
        // Progress runs from 0 to 20; progress 6 gives size 16.
        seekBarSize.setMax(SIZE_MAX);
        root.addView(seekBarSize, sliderParams());

        // Night / day
        LinearLayout modes = row(context);
        // Night and day both start with their disabled icons.
        nightMode = icon(context, R.drawable.moon_icon_disabled);
        layoutNight = button(context, nightMode);
        dayMode = icon(context, R.drawable.sun_icon_disabled);
        layoutDay = button(context, dayMode);
        modes.addView(layoutNight, weighted());
        modes.addView(layoutDay, weighted());
        root.addView(modes);

        setContentView(root);
        // Caps the width at the screen: at density 2, 320 dp is 640 px, so a 600 px wide screen
        // gives a width of 600.
        setWidth(Math.min(dp(320), context.getResources().getDisplayMetrics().widthPixels));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent window background leaves the rounded root as the only visible background
        // and lets an outside touch close the popup.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * Shows the popup under the anchor, or above it when there is no room below.
     */
    public void show(View anchor) {
        // Without a window token the anchor is not attached, and showing against it would fail, so
        // the call returns.
        if (anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        // Gravity.START lines up the popup's start edge with the anchor's start edge, with no
        // offset.
        showAsDropDown(anchor, 0, 0, Gravity.START);
    }

    private LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private ImageView icon(Context context, int drawable) {
        ImageView image = new ImageView(context);
        image.setImageResource(drawable);
        image.setClickable(true);
        return image;
    }

    private LinearLayout button(Context context, ImageView image) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        // The wrapper is clickable as well as its image, so either view can take a click listener.
        layout.setClickable(true);
        layout.setBackgroundResource(R.drawable.bg_gray);
        layout.setPadding(dp(6), dp(6), dp(6), dp(6));
        layout.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * Returns a new instance on each call because a child keeps the params object it is given, and
     * a shared one would tie the children's layouts together.
     */
    private LinearLayout.LayoutParams weighted() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(2), dp(2), dp(2), dp(2));
        return lp;
    }

    private LinearLayout.LayoutParams sliderParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each slider spans the full width with 8 dp of space above and below.
        lp.setMargins(0, dp(8), 0, dp(8));
        return lp;
    }

    private int dp(int value) {
        return Math.round(value * mDensity);
    }

    /**
     * Each getter returns the view built in the constructor, so none of them returns null.
     */
    public LinearLayout getLayoutHel() {
        return layoutHel;
    }

    public ImageView getImgHel() {
        return imgHel;
    }

    public LinearLayout getLayoutGeor() {
        return layoutGeor;
    }

    public ImageView getImgGeor() {
        return imgGeor;
    }

    public LinearLayout getLayoutPal() {
        return layoutPal;
    }

    public ImageView getImgPal() {
        return imgPal;
    }

    public LinearLayout getLayoutTimes() {
        return layoutTimes;
    }

    public ImageView getImgTimes() {
        return imgTimes;
    }

    public LinearLayout getLayoutNight() {
        return layoutNight;
    }

    public LinearLayout getLayoutDay() {
        return layoutDay;
    }

    public ImageView getNightMode() {
        return nightMode;
    }

    public ImageView getDayMode() {
        return dayMode;
    }

    public SeekBar getSeekBarBright() {
        return seekBarBright;
    }

    public SeekBar getSeekBarSize() {
        return seekBarSize;
    }
}
