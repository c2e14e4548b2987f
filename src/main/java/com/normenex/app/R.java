package com.normenex.app;

public final class R {

    private R() {
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131230723;
        public static int notification_listener_label = 2131230806;
        public static int share_scan_label = 2131230810;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_NormeNex = 2131296265;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_normenex = 2130968582;
    }

    public static final class color {

        private color() {
        }

        public static int normenex_background = 2130837510;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 2131427328;
    }
}
