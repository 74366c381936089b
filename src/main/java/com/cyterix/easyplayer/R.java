package com.cyterix.easyplayer;

/**
 * Resource identifiers used by the library.
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int banner = 0x7f080079;
        public static int ic_announcement = 0x7f0800d8;
        public static int ic_launcher = 0x7f0800e5;
        public static int nn_brand_logo = 0x7f08012b;

        private drawable() {
        }
    }

    public static final class layout {
        public static int nn_live_preview = 0x7f0d006d;

        private layout() {
        }
    }

    public static final class style {
        public static int ShapeAppearanceOverlay_NNEasyPlayer_Dialog = 0x7f1101d9;
        public static int ThemeOverlay_NNEasyPlayer_Dialog = 0x7f110352;
        public static int Theme_NNEasyPlayer_Material3 = 0x7f1102d9;
        public static int Widget_NNEasyPlayer_Dialog = 0x7f1104ef;

        private style() {
        }
    }

    public static final class xml {
        public static int nn_update_paths = 0x7f130004;

        private xml() {
        }
    }
}
