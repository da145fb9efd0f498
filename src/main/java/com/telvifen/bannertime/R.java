package com.telvifen.bannertime;

public final class R {
    private R() {}

    public static final class anim {
        public static final int slide_in_bottom = 2130772026;
        public static final int slide_in_left = 2130772027;
        public static final int slide_in_right = 2130772028;
        public static final int slide_in_top = 2130772029;
        public static final int slide_out_bottom = 2130772030;
        public static final int slide_out_left = 2130772031;
        public static final int slide_out_right = 2130772032;
        public static final int slide_out_top = 2130772033;

        private anim() {}
    }

    public static final class color {
        public static final int _bg = 2131099648;
        public static final int _ko_bg = 2131099649;
        public static final int _ok_bg = 2131099650;

        private color() {}
    }

    public static final class drawable {
        public static final int loading = 2131231069;

        private drawable() {}
    }

    public static final class id {
        public static final int btnKO = 2131296372;
        public static final int btnOk = 2131296377;
        public static final int imageAd = 2131296598;
        public static final int layoutButtons = 2131296676;
        public static final int parent = 2131296883;

        private id() {}
    }

    public static final class layout {
        public static final int layout_banner = 2131492985;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131689517;

        private string() {}
    }

    public static final class style {
        public static final int DialogAnimationBottom = 2131755255;
        public static final int DialogAnimationLeft = 2131755256;
        public static final int DialogAnimationRight = 2131755257;
        public static final int DialogAnimationTop = 2131755258;
        public static final int DialogSlideAnimBottom = 2131755261;
        public static final int DialogSlideAnimLeft = 2131755262;
        public static final int DialogSlideAnimRight = 2131755263;
        public static final int DialogSlideAnimTop = 2131755264;

        private style() {}
    }
}
