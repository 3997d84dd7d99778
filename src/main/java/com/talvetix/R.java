package com.talvetix;

public final class R {
    private R() { }

    public static final class color {
        private color() { }

        public static int ink = 0x7f050035;

        public static int launcher_bg = 0x7f050036;

        public static int mint = 0x7f050043;
    }

    public static final class drawable {
        private drawable() { }

        public static int ic_brand_mark = 0x7f070057;

        public static int ic_tab_browser = 0x7f07005e;

        public static int ic_tab_download = 0x7f07005f;

        public static int ic_tab_library = 0x7f070060;

        public static int ic_tab_queue = 0x7f070061;

        public static int ic_tab_settings = 0x7f070062;
    }

    public static final class mipmap {
        private mipmap() { }

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class style {
        private style() { }

        public static int AppTheme = 0x7f0f0005;
    }

    public static final class xml {
        private xml() { }

        public static int file_paths = 0x7f110000;
    }
}
