package com.cymedor.android;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int brand_logo = 0x7f050001;
        public static int empty_cover = 0x7f050002;
        public static int ic_launcher_background = 0x7f05005a;
        public static int ic_launcher_foreground = 0x7f05005b;
        public static int login_art = 0x7f05005c;
        public static int official_group_qr = 0x7f05006a;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0d0000;
    }
}
