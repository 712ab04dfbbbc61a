package com.android.databinding.library;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int dataBinding;

        static {
            dataBinding = 2131230928;
        }

        private id() {
        }

        public static final int action_container = 2131230749;

        public static final int action_divider = 2131230751;

        public static final int action_image = 2131230752;

        public static final int action_text = 2131230758;

        public static final int actions = 2131230760;

        public static final int async = 2131230802;

        public static final int blocking = 2131230818;

        public static final int chronometer = 2131230882;

        public static final int forever = 2131231062;

        public static final int icon = 2131231098;

        public static final int icon_group = 2131231099;

        public static final int info = 2131231145;

        public static final int italic = 2131231151;

        public static final int line1 = 2131231185;

        public static final int line3 = 2131231186;

        public static final int normal = 2131231286;

        public static final int notification_background = 2131231288;

        public static final int notification_main_column = 2131231289;

        public static final int notification_main_column_container = 2131231290;

        public static final int right_icon = 2131231432;

        public static final int right_side = 2131231434;

        public static final int text = 2131231573;

        public static final int text2 = 2131231574;

        public static final int time = 2131231586;

        public static final int title = 2131231592;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131559174;
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130903182;

        public static final int fontProviderAuthority = 2130903184;

        public static final int fontProviderCerts = 2130903185;

        public static final int fontProviderFetchStrategy = 2130903186;

        public static final int fontProviderFetchTimeout = 2130903187;

        public static final int fontProviderPackage = 2130903188;

        public static final int fontProviderQuery = 2130903189;

        public static final int fontStyle = 2130903190;

        public static final int fontWeight = 2130903192;

    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131624183;

        public static final int TextAppearance_Compat_Notification_Info = 2131624184;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131624186;

        public static final int TextAppearance_Compat_Notification_Time = 2131624189;

        public static final int TextAppearance_Compat_Notification_Title = 2131624191;

        public static final int Widget_Compat_NotificationActionContainer = 2131624304;

        public static final int Widget_Compat_NotificationActionText = 2131624305;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = new int[]{2130903184, 2130903185, 2130903186, 2130903187, 2130903188, 2130903189};

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903182, 2130903190, 2130903191, 2130903192, 2130903491};

        public static final int FontFamilyFont_android_font = 0;

        public static final int FontFamilyFont_android_fontStyle = 2;

        public static final int FontFamilyFont_android_fontVariationSettings = 4;

        public static final int FontFamilyFont_android_fontWeight = 1;

        public static final int FontFamilyFont_android_ttcIndex = 3;

        public static final int FontFamilyFont_font = 5;

        public static final int FontFamilyFont_fontStyle = 6;

        public static final int FontFamilyFont_fontVariationSettings = 7;

        public static final int FontFamilyFont_fontWeight = 8;

        public static final int FontFamilyFont_ttcIndex = 9;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131165594;

        public static final int notification_bg = 2131165595;

        public static final int notification_bg_low = 2131165596;

        public static final int notification_bg_low_normal = 2131165597;

        public static final int notification_bg_low_pressed = 2131165598;

        public static final int notification_bg_normal = 2131165599;

        public static final int notification_bg_normal_pressed = 2131165600;

        public static final int notification_icon_background = 2131165601;

        public static final int notification_template_icon_bg = 2131165602;

        public static final int notification_template_icon_low_bg = 2131165603;

        public static final int notification_tile_bg = 2131165604;

        public static final int notify_panel_notification_icon_bg = 2131165605;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131361939;

        public static final int notification_action_tombstone = 2131361940;

        public static final int notification_template_custom_big = 2131361947;

        public static final int notification_template_icon_group = 2131361948;

        public static final int notification_template_part_chronometer = 2131361952;

        public static final int notification_template_part_time = 2131361953;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131099739;

        public static final int compat_button_inset_vertical_material = 2131099740;

        public static final int compat_button_padding_horizontal_material = 2131099741;

        public static final int compat_button_padding_vertical_material = 2131099742;

        public static final int compat_control_corner_material = 2131099743;

        public static final int notification_action_icon_size = 2131099772;

        public static final int notification_action_text_size = 2131099773;

        public static final int notification_big_circle_margin = 2131099774;

        public static final int notification_content_margin_start = 2131099775;

        public static final int notification_large_icon_height = 2131099776;

        public static final int notification_large_icon_width = 2131099777;

        public static final int notification_main_column_padding_top = 2131099778;

        public static final int notification_media_narrow_margin = 2131099779;

        public static final int notification_right_icon_size = 2131099780;

        public static final int notification_right_side_padding_top = 2131099781;

        public static final int notification_small_icon_background_padding = 2131099782;

        public static final int notification_small_icon_size_as_large = 2131099783;

        public static final int notification_subtext_size = 2131099784;

        public static final int notification_top_pad = 2131099785;

        public static final int notification_top_pad_large_text = 2131099786;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131034235;

        public static final int notification_icon_bg_color = 2131034236;

        public static final int ripple_material_light = 2131034257;

        public static final int secondary_text_default_material_light = 2131034259;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131296261;
    }
}
