package app.synoza.client;

/**
 * Android 根据资源目录结构和内容自动生成。
 */
public final class R {
    private R() {}
    public static final class color {
        public static int launcher_background = 0x7f020004;
        private color() {}
    }
    public static final class drawable {
        public static int synoza_brand = 0x7f040000;
        public static int flag_au = 0x7f040001;
        public static int flag_ca = 0x7f040002;
        public static int flag_cn = 0x7f040003;
        public static int flag_de = 0x7f040004;
        public static int flag_fr = 0x7f040005;
        public static int flag_gb = 0x7f040006;
        public static int flag_hk = 0x7f040007;
        public static int flag_jp = 0x7f040008;
        public static int flag_kr = 0x7f040009;
        public static int flag_mm = 0x7f04000a;
        public static int flag_mo = 0x7f04000b;
        public static int flag_my = 0x7f04000c;
        public static int flag_sg = 0x7f04000d;
        public static int flag_th = 0x7f04000e;
        public static int flag_tw = 0x7f04000f;
        public static int flag_unknown = 0x7f040010;
        public static int flag_us = 0x7f040011;
        public static int flag_vn = 0x7f040012;
        public static int ic_logo = 0x7f040019;
        public static int ic_power = 0x7f04001a;
        public static int ui_chart = 0x7f040028;
        public static int ui_chevron = 0x7f040029;
        public static int ui_down = 0x7f04002a;
        public static int ui_globe = 0x7f04002b;
        public static int ui_layers = 0x7f04002c;
        public static int ui_power = 0x7f04002d;
        public static int ui_search = 0x7f04002e;
        public static int ui_shield = 0x7f04002f;
        public static int ui_up = 0x7f040030;
        public static int ui_user = 0x7f040031;
        public static int ui_zap = 0x7f040032;
        private drawable() {}
    }
    public static final class mipmap {
        public static int synoza_launcher = 0x7f080000;
        private mipmap() {}
    }
    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int update_paths = 0x7f0c0001;
        private xml() {}
    }
}
