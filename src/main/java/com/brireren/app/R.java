package com.brireren.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splashscreen_logo = 0x7f0800ef;
        public static int error_illust_cn = 0x7f08008b;
        public static int error_illust_vn = 0x7f08008c;
        public static int error_bg_cn_top = 0x7f080089;
        public static int error_bg_cn_bottom = 0x7f080088;
        public static int error_bg_vn = 0x7f08008a;
        public static int ic_launcher_background = 0x7f080097;
        public static int ic_launcher_foreground = 0x7f080098;
        public static int update_banner = 0x7f0800f3;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0002;
        public static int ic_launcher_foreground = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int error_network_error = 0x7f110037;
        public static int error_unknown_error = 0x7f110039;
        public static int error_reload = 0x7f110038;
        public static int error_load_fail = 0x7f110036;
        public static int loading_connecting = 0x7f110042;
        public static int webview_outdated_title = 0x7f110109;
        public static int webview_outdated_meta = 0x7f110107;
        public static int webview_outdated_meta_required = 0x7f110108;
        public static int webview_outdated_view_guide = 0x7f11010a;
        public static int webview_guide_title = 0x7f110103;
        public static int webview_guide_lead = 0x7f1100fa;
        public static int webview_guide_your_version = 0x7f110106;
        public static int webview_guide_required = 0x7f1100fc;
        public static int webview_guide_required_value = 0x7f1100fd;
        public static int webview_guide_recommended = 0x7f1100fb;
        public static int webview_guide_badge = 0x7f1100f9;
        public static int webview_guide_store_title = 0x7f110100;
        public static int webview_guide_store_note = 0x7f1100ff;
        public static int webview_guide_system_title = 0x7f110102;
        public static int webview_guide_system_lead = 0x7f110101;
        public static int webview_guide_retry_title = 0x7f1100fe;
        public static int webview_guide_warn_title = 0x7f110105;
        public static int webview_guide_warn_body = 0x7f110104;
        public static int webview_guide_retry_lead = 0x7f11010b;
        private string() {}
    }

    public static final class array {
        public static int webview_guide_store_steps = 0x7f030001;
        public static int webview_guide_system_steps = 0x7f030002;
        public static int webview_guide_retry_tips = 0x7f030000;
        private array() {}
    }

    public static final class color {
        public static int splash_background = 0x7f0602fd;
        private color() {}
    }

    public static final class raw {
        public static int zerossl_rsa_dv_ca2 = 0x7f100001;
        public static int sectigo_root_r46 = 0x7f100000;
        private raw() {}
    }

    public static final class style {
        public static int Theme_Beaver2 = 0x7f12022d;
        public static int Theme_Beaver2_Splash = 0x7f12022e;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f140000;
        private xml() {}
    }
}
