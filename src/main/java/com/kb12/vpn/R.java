package com.kb12.vpn;

public final class R {
    private R() {}

    public static final class array {
        public static int bundled_libs = 0x7f030000;
        public static int load_local_libs = 0x7f030001;
        public static int qt_libs = 0x7f030002;

        private array() {}
    }
    public static final class color {
        public static int bg_card = 0x7f060021;
        public static int bg_card_border = 0x7f060022;
        public static int bg_primary = 0x7f060023;
        public static int border = 0x7f060024;
        public static int button_bg = 0x7f06002b;
        public static int button_disabled_bg = 0x7f06002c;
        public static int button_disabled_text = 0x7f06002d;
        public static int button_text = 0x7f060030;
        public static int connected = 0x7f060037;
        public static int connecting = 0x7f060038;
        public static int disconnected = 0x7f060063;
        public static int error = 0x7f060064;
        public static int status_bg = 0x7f060306;
        public static int status_text = 0x7f060307;
        public static int text_primary = 0x7f06030e;
        public static int text_secondary = 0x7f06030f;

        private color() {}
    }
    public static final class drawable {
        public static int ic_vpn_notification = 0x7f080098;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }
    public static final class string {
        public static int add_server = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int bundle_local_qt_libs = 0x7f100025;
        public static int cancel = 0x7f10002d;
        public static int connect = 0x7f100034;
        public static int delete = 0x7f100037;
        public static int disconnect = 0x7f100038;
        public static int import_action = 0x7f100041;
        public static int import_profile = 0x7f100042;
        public static int no_servers = 0x7f1000e3;
        public static int profile_import_error = 0x7f1000ec;
        public static int profile_imported = 0x7f1000ed;
        public static int save = 0x7f1000f0;
        public static int select_profile = 0x7f1000f5;
        public static int server_connected = 0x7f1000f7;
        public static int server_connecting = 0x7f1000f8;
        public static int server_delete = 0x7f1000f9;
        public static int server_delete_confirm = 0x7f1000fa;
        public static int server_disconnected = 0x7f1000fb;
        public static int server_disconnecting = 0x7f1000fc;
        public static int server_error = 0x7f1000fd;
        public static int server_name = 0x7f1000fe;
        public static int server_settings = 0x7f1000ff;
        public static int settings = 0x7f100100;
        public static int static_init_classes = 0x7f100103;
        public static int system_libs_prefix = 0x7f100106;
        public static int use_local_qt_libs = 0x7f10010b;
        public static int vpn_service_name = 0x7f10010c;
        public static int vpn_service_notification_connected = 0x7f10010d;
        public static int vpn_service_notification_connecting = 0x7f10010e;
        public static int vpn_service_notification_error = 0x7f10010f;
        public static int vpn_service_notification_title = 0x7f100110;

        private string() {}
    }
    public static final class style {
        public static int Theme_KB12 = 0x7f11022a;

        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;

        private xml() {}
    }
}
