package pl.dortario.steps;

public final class R {

    private R() {
    }

    public static final class array {

        private array() {
        }

        public static int language_codes = 2130771968;
        public static int language_names = 2130771969;
    }

    public static final class color {

        private color() {
        }

        public static int accent = 2130968576;
        public static int action = 2130968577;
        public static int bg = 2130968580;
        public static int error = 2130968594;
        public static int muted = 2130968595;
        public static int panel = 2130968598;
        public static int text = 2130968599;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_steps = 2131099676;
        public static int ic_launcher_foreground = 2131099675;
    }

    public static final class id {

        private id() {
        }

        public static int battery = 2131165228;
        public static int scan = 2131165278;
        public static int language = 2131165254;
        public static int error = 2131165243;
        public static int open_pair_code = 2131165266;
        public static int state = 2131165285;
        public static int paired_who = 2131165273;
        public static int menu_box = 2131165259;
        public static int sent = 2131165280;
        public static int pair_code_box = 2131165270;
        public static int paired_info = 2131165272;
        public static int pair = 2131165269;
        public static int back = 2131165227;
        public static int unpair = 2131165305;
        public static int open_steps = 2131165268;
        public static int open_pair_qr = 2131165267;
        public static int code = 2131165237;
        public static int counter_box = 2131165238;
        public static int menu_status = 2131165260;
        public static int power = 2131165274;
        public static int server = 2131165281;
        public static int today = 2131165303;
        public static int pair_qr_box = 2131165271;
        public static int settings = 2131165282;
        public static int send = 2131165279;
    }

    public static final class integer {

        private integer() {
        }

        public static int days_kept = 2131230721;
        public static int http_timeout_seconds = 2131230723;
        public static int code_length = 2131230720;
        public static int sync_minutes = 2131230726;
        public static int report_latency_seconds = 2131230724;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 2131296256;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131361792;
    }

    public static final class string {

        private string() {
        }

        public static int menu_language = 2131427368;
        public static int send_now = 2131427386;
        public static int steps_not_paired = 2131427390;
        public static int phone_settings = 2131427383;
        public static int no = 2131427374;
        public static int error_not_paired = 2131427362;
        public static int need_permission = 2131427373;
        public static int unpair_confirm = 2131427394;
        public static int app_name = 2131427329;
        public static int yes = 2131427396;
        public static int error_no_scanner = 2131427361;
        public static int server_hint = 2131427388;
        public static int code_hint = 2131427339;
        public static int pair_page = 2131427381;
        public static int menu_steps = 2131427372;
        public static int menu_pair_qr = 2131427371;
        public static int power = 2131427384;
        public static int language_system = 2131427366;
        public static int scan_qr = 2131427385;
        public static int battery = 2131427331;
        public static int pair_code_intro = 2131427380;
        public static int no_sensor = 2131427375;
        public static int error_too_many_devices = 2131427365;
        public static int link_scheme = 2131427367;
        public static int error_bad_qr = 2131427360;
        public static int default_server = 2131427358;
        public static int who = 2131427395;
        public static int error_server = 2131427363;
        public static int notification_channel = 2131427376;
        public static int error_bad_code = 2131427359;
        public static int menu_pair_code = 2131427370;
        public static int back_to_menu = 2131427330;
        public static int notification_text = 2131427377;
        public static int sent_today = 2131427387;
        public static int unpair = 2131427393;
        public static int pair = 2131427379;
        public static int open_settings = 2131427378;
        public static int error_too_many = 2131427364;
        public static int pair_qr_intro = 2131427382;
        public static int unknown = 2131427392;
        public static int today = 2131427391;
        public static int menu_not_paired = 2131427369;
    }

    public static final class xml {

        private xml() {
        }

        public static int locales_config = 2131623936;
    }
}
