package com.example.new_make_money;

public final class R {
    private R() {}

    public static final class drawable {
        public static int launch_background = 0x7f0700a6;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f110132;
        public static int NormalTheme = 0x7f110148;

        private style() {}
    }

    public static final class xml {
        public static int csj_file_paths = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int gdt_file_path = 0x7f130002;
        public static int save_recovery_paths = 0x7f130003;
        public static int tapad_ad_file_path = 0x7f130004;

        private xml() {}
    }
}
