package com.lantaza.s1;

public final class R {
    private R() {}

    public static final class bool {
        public static int lantaza_supports_ring = 0x7f010000;
        private bool() {}
    }

    public static final class color {
        public static int app_accent = 0x7f020000;
        public static int app_background = 0x7f020001;
        public static int app_error = 0x7f020002;
        public static int app_surface = 0x7f020003;
        public static int app_text = 0x7f020004;
        public static int app_warning = 0x7f020005;
        public static int launcher_background = 0x7f020006;
        private color() {}
    }

    public static final class drawable {
        public static int ic_ic_antenna = 0x7f030000;
        public static int ic_ic_bag = 0x7f030001;
        public static int ic_ic_cast = 0x7f030002;
        public static int ic_ic_doc = 0x7f030003;
        public static int ic_ic_flag = 0x7f030004;
        public static int ic_ic_gauge = 0x7f030005;
        public static int ic_ic_gps = 0x7f030006;
        public static int ic_ic_info = 0x7f030007;
        public static int ic_ic_mic = 0x7f030008;
        public static int ic_ic_moon = 0x7f030009;
        public static int ic_ic_nav = 0x7f03000a;
        public static int ic_ic_palette = 0x7f03000b;
        public static int ic_ic_person = 0x7f03000c;
        public static int ic_ic_record = 0x7f03000d;
        public static int ic_ic_ring = 0x7f03000e;
        public static int ic_ic_rosette = 0x7f03000f;
        public static int ic_ic_shield = 0x7f030010;
        public static int ic_ic_sparkles = 0x7f030011;
        public static int ic_ic_sun = 0x7f030012;
        public static int ic_ic_tpms = 0x7f030013;
        public static int ic_ic_wave = 0x7f030014;
        public static int ic_ic_wrench = 0x7f030015;
        public static int ic_launcher_foreground = 0x7f030016;
        public static int ic_quick_battery = 0x7f030017;
        public static int ic_quick_engine = 0x7f030018;
        public static int ic_quick_fuel = 0x7f030019;
        public static int ic_tab_ai = 0x7f03001a;
        public static int ic_tab_ai_outline = 0x7f03001b;
        public static int ic_tab_ai_round = 0x7f03001c;
        public static int ic_tab_connection = 0x7f03001d;
        public static int ic_tab_dashboard = 0x7f03001e;
        public static int ic_tab_data = 0x7f03001f;
        public static int ic_tab_device = 0x7f030020;
        public static int ic_tab_ecosystem = 0x7f030021;
        public static int ic_tab_mine = 0x7f030022;
        public static int ic_tab_ring = 0x7f030023;
        public static int ic_tab_settings = 0x7f030024;
        public static int ic_tab_toolbox = 0x7f030025;
        public static int lantaza_logo_dark = 0x7f030026;
        public static int lantaza_logo_light = 0x7f030027;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_round = 0x7f040001;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        private style() {}
    }
}
