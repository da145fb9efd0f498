/*
 * Stand-in for com.github.johnpersano.supertoasts.SuperToast (SuperToasts library). The only
 * served version, 1.3.4, has another API than the code calls (no BACKGROUND_* constants,
 * setIcon instead of setIconResource(int, IconPosition), ...; see /work/shared/DEPENDENCIES.md).
 * Written here, small: the constants and nested types SuperActivityToast and its callers use.
 */
package com.github.johnpersano.supertoasts;

public class SuperToast {

    /**
     * Where the icon sits beside the text.
     */
    public enum IconPosition {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /**
     * STANDARD: text and icon; BUTTON: also a button at the end.
     */
    public enum Type {
        STANDARD, BUTTON
    }

    /*
     * Translucent backgrounds, given to setBackgroundResource like a drawable resource. They are
     * negative so they never match a real resource id.
     */
    public static final int BACKGROUND_BLACKTRANSLUCENT = -1;
    public static final int BACKGROUND_GREYTRANSLUCENT = -2;
    public static final int BACKGROUND_GREENTRANSLUCENT = -3;
    public static final int BACKGROUND_BLUETRANSLUCENT = -4;
    public static final int BACKGROUND_REDTRANSLUCENT = -5;
    public static final int BACKGROUND_PURPLETRANSLUCENT = -6;
    public static final int BACKGROUND_ORANGETRANSLUCENT = -7;

    /**
     * The ARGB colour of a BACKGROUND_* constant, or 0 when background is none of them.
     */
    static int translucentColor(int background) {
        switch (background) {
            case BACKGROUND_BLACKTRANSLUCENT:
                return 0xCC000000;
            case BACKGROUND_GREYTRANSLUCENT:
                return 0xCC616161;
            case BACKGROUND_GREENTRANSLUCENT:
                return 0xCC388E3C;
            case BACKGROUND_BLUETRANSLUCENT:
                return 0xCC1976D2;
            case BACKGROUND_REDTRANSLUCENT:
                return 0xCCD32F2F;
            case BACKGROUND_PURPLETRANSLUCENT:
                return 0xCC7B1FA2;
            case BACKGROUND_ORANGETRANSLUCENT:
                return 0xCCF57C00;
            default:
                return 0;
        }
    }
}
