package cz.selrarel.androidapp1;

public final class R {

    private R() {
    }

    public static final class anim {

        private anim() {
        }

        public static int logo_pulse = 2130771993;
        public static int ring_rotate = 2130771994;
    }

    public static final class color {

        private color() {
        }

        public static int ic_launcher_background = 2131034168;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int loading_bg = 2131165283;
        public static int loading_ring = 2131165284;
        public static int logo = 2131165285;
        public static int logo_avatar_bg = 2131165286;
        public static int splash = 2131165300;
        public static int status_card_bg = 2131165301;
        public static int status_chip_bg = 2131165302;
    }

    public static final class id {

        private id() {
        }

        public static int fallback_message = 2131230809;
        public static int fallback_title = 2131230810;
        public static int force_update_button = 2131230814;
        public static int force_update_message = 2131230815;
        public static int force_update_title = 2131230816;
        public static int loading_logo = 2131230834;
        public static int loading_ring = 2131230835;
        public static int loading_status = 2131230836;
        public static int overlay_fallback = 2131230848;
        public static int overlay_force_update = 2131230849;
        public static int overlay_loading = 2131230850;
        public static int overlay_status_chip = 2131230851;
        public static int retry_button = 2131230857;
        public static int status_chip_text = 2131230888;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int overlay_fallback = 2131427368;
        public static int overlay_force_update = 2131427369;
        public static int overlay_loading = 2131427370;
        public static int overlay_status_chip = 2131427371;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {

        private xml() {
        }

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
    }
}
