package com.fennovel.version.update;

public final class R {
    private R(){}

    public static final class style {
        private style (){};

        public static final int Dialog = 0x7f0e00a2;
    }

    public static final class string {
        private string(){};

        public static final int app_name = 0x7f0d005f;
        public static final int app_version = 0x7f0d0060;
        public static final int check_no_network = 0x7f0d0081;
        public static final int download_finish = 0x7f0d00f2;
        public static final int is_update = 0x7f0d0164;
        public static final int latest_version = 0x7f0d0173;
        public static final int notification_download_title = 0x7f0d01bf;

        public static final int versionAppUpdate = 0x7f0d036d;
        public static final int versionBreak_Network = 0x7f0d036e;
        public static final int versionDialog_InstallAPK = 0x7f0d036f;
        public static final int versionGprsCondition = 0x7f0d0370;
        public static final int versionIgnore = 0x7f0d0371;
        public static final int versionNewVersion = 0x7f0d0372;
        public static final int versionNotNow = 0x7f0d0373;
        public static final int versionTargetSize = 0x7f0d0374;
        public static final int versionToast_IsUpdating = 0x7f0d0375;
        public static final int versionUpdateContent = 0x7f0d0376;
        public static final int versionUpdateNow = 0x7f0d0377;
        public static final int versionUpdateSize = 0x7f0d0378;
        public static final int versionUpdateTitle = 0x7f0d0379;
        public static final int version_common_action_cancel = 0x7f0d037a;
        public static final int version_common_action_continue = 0x7f0d037b;
        public static final int version_common_action_info_exist = 0x7f0d037c;
        public static final int version_common_action_pause = 0x7f0d037d;
        public static final int version_common_download_failed = 0x7f0d037e;
        public static final int version_common_download_finish = 0x7f0d037f;
        public static final int version_common_download_notification_prefix = 0x7f0d0380;
        public static final int version_common_icon = 0x7f0d0381;
        public static final int version_common_info_interrupt = 0x7f0d0382;
        public static final int version_common_network_break_alert = 0x7f0d0383;
        public static final int version_common_patch_finish = 0x7f0d0384;
        public static final int version_common_pause_notification_prefix = 0x7f0d0385;
        public static final int version_common_silent_download_finish = 0x7f0d0386;
        public static final int version_common_start_download_notification = 0x7f0d0387;
        public static final int version_common_start_patch_notification = 0x7f0d0388;
        public static final int version_getinfo_failed = 0x7f0d0389;
        public static final int version_is_latest = 0x7f0d038a;
        public static final int version_isnot_exist = 0x7f0d038b;
        public static final int version_operation_failed = 0x7f0d038c;
        public static final int version_username_isnotcorrect = 0x7f0d038f;
    }

    public static final class layout {
        private layout(){};
        public static final int version_update_dialog = 0x7f0a00da;
    }

    public static final class id {
        private id(){};
        public static final int version = 0x7f0803c7;
        public static final int version_update_content = 0x7f0803c8;
        public static final int version_update_dialog_title = 0x7f0803c9;
        public static final int version_update_frame = 0x7f0803ca;
        public static final int version_update_id_cancel = 0x7f0803cb;
        public static final int version_update_id_check = 0x7f0803cc;
        public static final int version_update_id_close = 0x7f0803cd;
        public static final int version_update_id_ignore = 0x7f0803ce;
        public static final int version_update_id_ok = 0x7f0803cf;
        public static final int version_update_wifi_indicator = 0x7f0803d0;
    }

    public static final class drawable {
        private drawable(){};

        public static final int logo = 0x7f070144;

        public static final int version_common_gradient_green = 0x7f07024a;
        public static final int version_common_gradient_orange = 0x7f07024b;
        public static final int version_common_gradient_red = 0x7f07024c;
        public static final int version_update_btn_check_off_focused_holo_light = 0x7f07024d;
        public static final int version_update_btn_check_off_holo_light = 0x7f07024e;
        public static final int version_update_btn_check_off_pressed_holo_light = 0x7f07024f;
        public static final int version_update_btn_check_on_focused_holo_light = 0x7f070250;
        public static final int version_update_btn_check_on_holo_light = 0x7f070251;
        public static final int version_update_btn_check_on_pressed_holo_light = 0x7f070252;
        public static final int version_update_button_cancel_bg_focused = 0x7f070253;
        public static final int version_update_button_cancel_bg_normal = 0x7f070254;
        public static final int version_update_button_cancel_bg_selector = 0x7f070255;
        public static final int version_update_button_cancel_bg_tap = 0x7f070256;
        public static final int version_update_button_check_selector = 0x7f070257;
        public static final int version_update_button_close_bg_selector = 0x7f070258;
        public static final int version_update_button_ok_bg_focused = 0x7f070259;
        public static final int version_update_button_ok_bg_normal = 0x7f07025a;
        public static final int version_update_button_ok_bg_selector = 0x7f07025b;
        public static final int version_update_button_ok_bg_tap = 0x7f07025c;
        public static final int version_update_close_bg_normal = 0x7f07025d;
        public static final int version_update_close_bg_tap = 0x7f07025e;
        public static final int version_update_dialog_bg = 0x7f07025f;
        public static final int version_update_title_bg = 0x7f070260;
        public static final int version_update_wifi_disable = 0x7f070261;

    }
}
