package br.com.oblarel.nexora;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050059;
        public static int app_banner = 0x7f050001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0003;
    }

    public static final class style {
        private style() {}
        public static int Theme_Nexora = 0x7f0c0029;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int network_security_config = 0x7f0e0002;
    }
}
