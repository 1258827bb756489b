package com.bralalix.latenotif;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f020004;
        public static int widget_off_bg = 0x7f020009;
        public static int widget_off_icon_bg = 0x7f02000a;
        public static int widget_off_ink = 0x7f02000b;
        public static int widget_off_muted = 0x7f02000c;
        public static int widget_on_bg = 0x7f02000d;
        public static int widget_on_icon_bg = 0x7f02000e;
        public static int widget_on_ink = 0x7f02000f;
        public static int widget_on_muted = 0x7f020010;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int widget_radius = 0x7f030016;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_masked = 0x7f040007;
        public static int ic_shield_off = 0x7f040008;
        public static int ic_shield_on = 0x7f040009;
        public static int widget_bg_off = 0x7f040017;
        public static int widget_bg_on = 0x7f040018;
        public static int widget_icon_bg_off = 0x7f040019;
        public static int widget_icon_bg_on = 0x7f04001a;
    }

    public static final class id {
        private id() {
        }

        public static int widget_detail = 0x7f050057;
        public static int widget_icon = 0x7f050058;
        public static int widget_icon_bg = 0x7f050059;
        public static int widget_root = 0x7f05005a;
        public static int widget_title = 0x7f05005b;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_protection = 0x7f070009;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_description = 0x7f090000;
        public static int accessibility_label = 0x7f090001;
        public static int action_reveal = 0x7f090002;
        public static int app_name = 0x7f090004;
        public static int channel_name = 0x7f09000c;
        public static int cover_handle_description = 0x7f09000f;
        public static int cover_handle_hint = 0x7f090010;
        public static int cover_label = 0x7f090011;
        public static int listener_label = 0x7f090017;
        public static int masked_title = 0x7f090051;
        public static int reveal_unavailable = 0x7f090056;
        public static int revealed_title = 0x7f090057;
        public static int tile_label = 0x7f090060;
        public static int widget_description = 0x7f090063;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_LateNotif = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service = 0x7f0c0000;
        public static int backup_rules = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0002;
        public static int widget_protection_info = 0x7f0c0003;
    }
}
