package net.telvetra.client;

public final class R {

        private R() {}

        public static final class color {
                private color() {}

                public static int splash_background = 2131099741;
        }

        public static final class drawable {
                private drawable() {}

                public static int ic_cart_white = 2131230836;
                public static int ic_char_slot_lock = 2131230837;
                public static int ic_launcher_background = 2131230838;
                public static int ic_launcher_foreground = 2131230839;
                public static int ic_stat_notify = 2131230843;
        }

        public static final class mipmap {
                private mipmap() {}

                public static int ic_launcher = 2131558400;
                public static int ic_launcher_round = 2131558401;
        }

        public static final class string {
                private string() {}

                public static int app_name = 2131623966;
                public static int map_session_channel = 2131624004;
                public static int map_session_channel_desc = 2131624005;
                public static int map_session_notification = 2131624006;
        }

        public static final class style {
                private style() {}

                public static int Theme_TelveTra = 2131689738;
        }

        public static final class xml {
                private xml() {}

                public static int file_paths = 2131820544;
        }
}
