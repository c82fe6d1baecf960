package com.evrenia.app;

public final class R {

    private R() {}

    public static final class id {
        public static int btn_toggle = 0x7f090064;
        public static int btn_check_update = 0x7f090058;
        public static int btn_compat = 0x7f090059;
        public static int btn_homepage = 0x7f09005e;
        public static int btn_update = 0x7f090065;
        public static int btn_report_error = 0x7f090061;
        public static int btn_report_settings = 0x7f090062;

        public static int tv_profile = 0x7f0901d7;
        public static int spinner_profile = 0x7f09018e;
        public static int btn_delete_profile = 0x7f09005a;

        public static int rb_direct = 0x7f09015c;
        public static int rb_global = 0x7f09015d;
        public static int rb_rule = 0x7f09015e;
        public static int rg_mode = 0x7f090162;

        public static int tv_status = 0x7f0901d9;
        public static int tv_app_version = 0x7f0901d3;
        public static int tv_core_version = 0x7f0901d4;
        public static int tv_disclaimer = 0x7f0901d5;
        public static int tv_feedback = 0x7f0901d6;
        public static int tv_screen_shape = 0x7f0901d8;
        public static int btn_nodes = 0x7f090060;
        public static int btn_url = 0x7f090066;
        public static int btn_layout = 0x7f09005f;
        public static int btn_file = 0x7f09005d;
        public static int btn_export_config = 0x7f09005b;
        public static int btn_export_log = 0x7f09005c;

        public static int root_content = 0x7f090167;
        public static int dlg_root = 0x7f0900a0;
        public static int dlg_title = 0x7f0900a1;
        public static int dlg_message = 0x7f09009f;
        public static int dlg_buttons = 0x7f09009e;
        public static int dl_root = 0x7f09009c;
        public static int dl_title = 0x7f09009d;
        public static int dl_bar = 0x7f090098;
        public static int dl_pct = 0x7f09009b;
        public static int dl_buttons = 0x7f090099;
        public static int dl_detail = 0x7f09009a;

        public static int btn_scan = 0x7f090063;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        public static int dialog_download = 0x7f0c002d;
        public static int dialog_scroll = 0x7f0c002e;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int channel_name = 0x7f110042;
        public static int btn_connect = 0x7f110029;
        public static int btn_disconnect = 0x7f11002b;
        public static int mode_direct = 0x7f11009a;
        public static int mode_global = 0x7f11009b;
        public static int mode_rule = 0x7f11009c;
        public static int mode_section = 0x7f11009d;
        public static int log_section = 0x7f110073;
        public static int profile_section = 0x7f1100e5;
        public static int status_idle = 0x7f1100f0;
        public static int status_running = 0x7f1100f1;
        public static int status_connecting = 0x7f1100ef;
        public static int vpn_notification_text = 0x7f1100fe;
        public static int vpn_notification_title = 0x7f1100ff;
        public static int status_stopping = 0x7f1100f2;

        public static int import_success = 0x7f110066;
        public static int import_failed = 0x7f110065;
        public static int delete_profile_confirm = 0x7f11004d;
        public static int delete_profile_success = 0x7f11004e;
        public static int download_saved = 0x7f110057;
        public static int download_save_failed = 0x7f110056;
        public static int no_profile = 0x7f1100dc;

        public static int no_subscription_url = 0x7f1100dd;
        public static int url_hint = 0x7f1100fd;
        public static int url_dialog_title = 0x7f1100fc;
        public static int downloading = 0x7f110058;
        public static int switch_node_failed = 0x7f1100f3;
        public static int kernel_ready = 0x7f110068;
        public static int update_checking = 0x7f1100f5;
        public static int update_dialog_title = 0x7f1100f6;
        public static int update_download = 0x7f1100f7;
        public static int update_visit_site = 0x7f1100fb;
        public static int update_failed = 0x7f1100f8;
        public static int update_check_failed = 0x7f1100f4;
        public static int update_latest = 0x7f1100f9;
        public static int update_success = 0x7f1100fa;

        public static int app_version_format = 0x7f11001e;
        public static int disclaimer_title = 0x7f110055;
        public static int disclaimer_content = 0x7f110053;
        public static int disclaimer_agree = 0x7f110052;
        public static int disclaimer_disagree = 0x7f110054;
        public static int core_version = 0x7f11004b;
        public static int node_group_title = 0x7f1100df;
        public static int node_dialog_title = 0x7f1100de;
        public static int delete_profile_title = 0x7f11004f;
        public static int layout_dialog_title = 0x7f110069;

        public static int btn_cancel = 0x7f110026;
        public static int btn_import = 0x7f110030;
        public static int btn_test_nodes = 0x7f110038;
        public static int btn_check_update = 0x7f110027;
        public static int btn_compat = 0x7f110028;
        public static int btn_delete_profile = 0x7f11002a;
        public static int btn_nodes = 0x7f110033;
        public static int btn_url = 0x7f11003a;
        public static int btn_layout = 0x7f110032;
        public static int btn_file = 0x7f11002e;
        public static int btn_export_config = 0x7f11002c;
        public static int btn_export_log = 0x7f11002d;
        public static int btn_save_apk = 0x7f110036;
        public static int btn_install = 0x7f110031;
        public static int btn_homepage = 0x7f11002f;
        public static int btn_scan = 0x7f110037;
        public static int btn_update = 0x7f110039;
        public static int btn_report_error = 0x7f110034;
        public static int btn_report_settings = 0x7f110035;

        public static int compat_title = 0x7f11004a;
        public static int compat_content = 0x7f110047;
        public static int compat_ok = 0x7f110048;
        public static int compat_open_site = 0x7f110049;
        public static int feedback_section = 0x7f110062;
        public static int feedback_email = 0x7f110060;
        public static int feedback_email_full = 0x7f110061;
        public static int export_config_saved = 0x7f11005c;
        public static int export_config_failed = 0x7f11005b;
        public static int report_settings_title = 0x7f1100e7;
        public static int report_settings_test = 0x7f1100e6;

        // 对话框通用
        public static int dialog_ok = 0x7f110051;
        public static int dialog_cancel = 0x7f110050;

        private string() {}
    }

    public static final class array {
        public static int layout_modes = 0x7f030000;

        private array() {}
    }

    public static final class style {
        public static int Theme_EvreNia = 0x7f120274;
        public static int Widget_EvreNia_Button = 0x7f120467;

        private style() {}
    }

    public static final class color {
        public static int primary = 0x7f0602f1;
        public static int primary_dark = 0x7f0602f2;
        public static int accent = 0x7f060019;
        public static int window_background = 0x7f06030a;
        public static int text_black = 0x7f060307;
        public static int ic_launcher_background = 0x7f060060;

        private color() {}
    }

    public static final class drawable {
        public static int bg_card = 0x7f080079;
        public static int ic_notification = 0x7f080098;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f140000;

        private xml() {}
    }
}
